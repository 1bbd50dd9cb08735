/*
 * Converts one ActiveSync calendar command element (Add, Change or Delete) into an UpdateEvent
 * that wraps a TSSEvent. convert finds the ServerId or ClientId, ApplicationData and InstanceId
 * children. Without an InstanceId it fills the whole event, its recurrence and its exceptions
 * through the add* helpers. With one, it updates or deletes a single occurrence. The helpers share
 * the converter's state: tssEvent, a GMT formatter and calendar, and localCalendar, which convert
 * rebuilds from the event's timezone after addTimezone and before any time is parsed, so the
 * timezone step must run first. Exceptions reuse the same helpers with the parent event passed in,
 * so Windows ActiveSync devices can inherit fields that an exception leaves out.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.OnlineMeeting;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAlarm;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDateFormat;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSMember;
import com.pelrara.sync.TSS.TSSDataTypes.TSSRecurring;
import com.pelrara.sync.TSS.TSSDataTypes.TimeZoneObject;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectGUIDFromAccountIdLGUID;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.AdvancedLocation;
import com.pelrara.sync.dca.events.Event;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.AddressCacheManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.SessionInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Node;

/**
 * Single-use converter: the constructor creates one TSSEvent and convert fills it and hands it
 * back inside the UpdateEvent, so calling convert twice on one instance would write into the same
 * event.
 */
class ActiveSyncEvent2TSSEventConverter {
	
	/**
	 * The command element being converted; its node name ("Add", "Delete") decides whether
	 * ApplicationData is required and whether the device timezone may be written to the profile.
	 */
	private final Node node;
	/**
	 * The top-level result. Several helpers read its all-day and meeting flags even when the event
	 * they fill is an exception, so exceptions follow the parent's all-day handling.
	 */
	private final TSSEvent tssEvent;
	
	/**
	 * Parses compact UTC stamps of the form yyyyMMdd'T'HHmmss'Z' in GMT; the 16.x all-day branches
	 * build a second formatter with the same pattern but the event's local zone.
	 */
	private final SimpleDateFormat dateFormatter;
	/**
	 * GMT calendar handed to every TSSDateFormat so stored times are expressed in GMT.
	 */
	private final Calendar gmtCalendar;
	/**
	 * Scratch calendar in the event's zone, null until convert sets it. Each helper overwrites its
	 * time, so its value between calls carries no meaning.
	 */
	private Calendar localCalendar; 		// Converted from tssEvent.timezone
	/**
	 * Last-resort zone when the device sends none and no profile zone is found, and whenever
	 * timezone handling throws.
	 */
	private final TimeZone prefTimeZone;
	private final DeviceType deviceType;
	/**
	 * Compared against 160 throughout; values of 160 and above select the ActiveSync 16.x
	 * behaviour (structured location, InstanceId, ClientUid, local all-day parsing).
	 */
	private final int activeSyncVersion;
	/**
	 * May be null; the organizer fallback, profile timezone read and write, and the UID database
	 * lookup all check it first.
	 */
	private final SessionInfo session;
	
	
	
	/**
	 * Only stores its arguments and prepares the GMT formatter; no parsing happens until convert.
	 */
	ActiveSyncEvent2TSSEventConverter(final Node _node, final TimeZone userPrefTimeZone, final DeviceType _deviceType, final int _activeSyncVersion, final SessionInfo _session) {
		this.node		= _node;
		this.tssEvent	= new TSSEvent();
		this.gmtCalendar	= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Locale.ENGLISH keeps parsing of the pattern independent of the server's default locale.
		this.dateFormatter	= new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
		this.dateFormatter.setTimeZone(this.gmtCalendar.getTimeZone());
		
		this.prefTimeZone	= userPrefTimeZone;
		this.deviceType		= _deviceType;
		this.activeSyncVersion 	= _activeSyncVersion;
		this.session	= _session;
	}
	
	
	
	/**
	 * Main conversion method
	 */
	UpdateEvent convert(boolean isSaveDeviceTZInProfile) {
		
		// Entry trace is built only when FINEST logging is on, avoiding the string work otherwise.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 92, 0, node.getNodeName());
		}
		
		// ClientId and ServerId share this slot, so whichever appears last in document order
		// becomes the record id.
		Node serverId	= null;
		Node appl		= null;
		Node instanceId	= null;
		// Set when the id came from ClientId, i.e. the device created the record; used to mark the
		// action as an insert and to log possible duplicates.
		boolean hasClientid = false;
		
		//get ClientId or ServerId and ApplicationData
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			// Each direct child is matched by name; unknown children are ignored.
			final Node item = node.getChildNodes().item(i);
			if ("ServerId".equals(item.getNodeName())) {
				serverId = item;
			} else if ("ClientId".equals(item.getNodeName())) {
				// A ClientId is treated as the record id so one DeviceRecordID path serves new and
				// existing records.
				serverId = item;
				hasClientid = true;
			} else if ("ApplicationData".equals(item.getNodeName())) {
				appl = item;
			} else if ("InstanceId".equals(item.getNodeName())) {
				instanceId = item;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 118, 0, "found instanceid: " + instanceId.getTextContent());
				}
			}
		}
		
		/* Make sure valid activsync event is present */
		if ((null == serverId) ||
			((null == appl) && (!"Delete".equals(node.getNodeName())))) {
			// A command without any id is rejected; ApplicationData is required except for a
			// Delete, which needs only its id. The caller receives null in both cases.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 124, 0, "Invalid AS");
			}
			return null;
		}
		
		
		// Any marker suffix is cut off so the id matches the stored record, e.g.
		// "abc<!ExceptionDate!>xyz" becomes "abc".
		String serverIdStr = serverId.getTextContent();
		if (serverIdStr.contains("<!ExceptionDate!>")) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 132, 0, "Invalid server id = " + serverIdStr);
			}
			serverIdStr = serverIdStr.substring(0, serverIdStr.indexOf("<!ExceptionDate!>"));
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 134, 0, "Removed ExceptionDate from serverIdStr. ServerIdStr set to " + serverIdStr);
			}
		}
		
		
		final TSSDate recordModTime = new TSSDate();
		// The UpdateEvent holds the same tssEvent instance that the steps below fill, so returning
		// it afterwards carries all the converted fields.
		final UpdateEvent updateEvent = new UpdateEvent(new DeviceRecordID(serverIdStr), recordModTime, tssEvent);
		
		// Mark requests that came with a ClientId
		if (hasClientid) {																						
			// Records that came with a ClientId are marked as inserts instead of the default
			// action.
			updateEvent.getActionObject().setActionType(ActionConstants.ACTION_INSERT_RECORD);
		}
		
		
		
		// If no InstanceId, standard add/update/delete
		if (null == instanceId) {
		
			// Maps each ApplicationData child name to its Node, or to a Set of Nodes where
			// getNodesSet expects repeats (Attendee, Category, Exception).
			final Map<String, Object> nodeMap = Util.getChildNodeMap(appl);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 149, 0, "no instance id path");			
			}
	
			/*
			 * Order is important: timezone, allday, dtstamp
			 */
			addMeetingStatus(tssEvent, nodeMap);
			
			// The device timezone is saved in the device profile only for 'Add' request actions
			final boolean addFromDevice=("Add".equals(node.getNodeName()));
			// Meeting status is set before this because addEndTime and addOrganizer read it. The
			// device timezone goes to the profile only for an Add when the caller allows it.
			addTimezone(this.tssEvent, nodeMap, (isSaveDeviceTZInProfile && addFromDevice));
			// Must follow addTimezone and precede every time parse below; start, end, recurrence
			// and exception parsing all use this calendar for all-day values.
			localCalendar = new GregorianCalendar(tssEvent.getTimeZone());
			// All-day is set before the times because start, end, reminder and until conversion
			// branch on it.
			final boolean isAllDayEvent = addAllDayEvent(tssEvent, nodeMap);
			addBody(tssEvent, nodeMap, null);
			addBusyStatus(tssEvent, nodeMap, null);
			// No parent is passed, so a missing DtStamp leaves the modification time unset.
			addDtStamp(tssEvent, nodeMap, null);
			// Start comes before end so the event has both before exceptions and the recurrence
			// check below compare dates.
			addStartTime(tssEvent, nodeMap);
			addEndTime(tssEvent, nodeMap);
			addLocation(tssEvent, nodeMap, null);
			// Runs after addMeetingStatus because the 16.x login-name fallback needs meeting
			// status 1 or 5; the organizer is added to the attendee list before the ordinary
			// attendees.
			addOrganizer(tssEvent, nodeMap);
			// For an Add with no Sensitivity the level defaults to 1; a Change with none leaves
			// the level as it was.
			addSensitivity(tssEvent, nodeMap, (addFromDevice?Integer.valueOf(1):null), true);
			addReminder(tssEvent, nodeMap, null);
			addSubject(tssEvent, nodeMap, null);
			// serverIdStr lets 16.x devices that send neither UID nor ClientUid have the UID
			// looked up from the record mapping.
			addUid(tssEvent, nodeMap, serverIdStr);
			if (hasClientid) {
				// The check has a side effect: for status 3 or 7 it sets the alternate event id to
				// "DELETE"; its result here only drives the log message.
				if (isMeetingReceivedStatus(tssEvent, nodeMap)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 182, 0, "Possible duplicate meeting as chair with subject: " + tssEvent.getSubject());
					}
				}
			}				
			// No parent is passed, so a missing Attendees node adds nothing for the main event.
			addAttendees(tssEvent, nodeMap, null);
			addCategories(tssEvent, nodeMap, null);		
			// Recurrence takes its start from the event's StartTime node, not from the already
			// converted start.
			addRecurrence(tssEvent, nodeMap);
			// Exceptions use the parent's security level as their default, so addSensitivity must
			// have run first.
			addExceptions(tssEvent, nodeMap, isAllDayEvent);
							
			// an all day update whose recurrence until date is before its start is a resync candidate, so log and force resync
			if (isAllDayEvent && (!addFromDevice) && (tssEvent.getRecurringCount() == 1) && (tssEvent.getRecurring(0).hasUntilDate())) {							
					// Only a single-rule all-day Change is checked; a start after the until date
					// flags the event for resync.
					if ((null != tssEvent.getStartDateTime()) && (tssEvent.getStartDateTime().after(tssEvent.getRecurring(0).getUntilFormat()))) {
						
						tssEvent.setResyncEvent(true, true);
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 197, 0, "Update with Invalid until date, set in past");
						}
					}
			}
			
			// Ensure all day meetings are not set as all day transparent
			if (tssEvent.isMeeting()) {										
						
				// All-day meetings are stored as timed events; the start and end were already
				// converted with the all-day anchors (4 am start, 19:00 or 20:00 end) and keep
				// those values.
				if (isAllDayEvent) {
									
					// First convert to non-all-day
					tssEvent.setIsAllDay(false);
					
					// Also setting exceptions to non-all day 
					if (tssEvent.getExceptionCount() > 0) {
						// Exceptions copied the all-day flag from the parent when created, so they
						// are cleared too to stay consistent.
						final List<TSSEvent> exceptList = tssEvent.getExceptionList();
						for (TSSEvent exception : exceptList ) {
							exception.setIsAllDay(false);
						}
					}
					
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 211, 0, "Removing all day flag from all day meeting, subject: " + tssEvent.getSubject());
					}
				}
			}
			
			
			
		// If InstanceId part of event, either update or delete it
		} else {
			
			// InstanceId with ApplicationData means the device changed one occurrence of a series.
			if (null != appl) {
				final Map<String, Object> nodeMap = Util.getChildNodeMap(appl);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 221, 0, "Processing instanceId update");
				}
				
				// The raw InstanceId text is passed as the occurrence's start; the device timezone
				// may be saved only for an Add.
				addInstanceId(tssEvent, nodeMap, instanceId.getTextContent(), serverIdStr, isSaveDeviceTZInProfile);
			} else {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "convert", 226, 0, "Processing instanceId delete.");
				}
				// An empty map has no TimeZone node, so the zone comes from the device profile,
				// the calendar profile or prefTimeZone, and nothing is written to the profile.
				addTimezone(tssEvent, new HashMap<String, Object>(), false);
				localCalendar = new GregorianCalendar(tssEvent.getTimeZone());
				// Marks the event as covering only one occurrence.
				tssEvent.setEAS16InstanceOnly(true);
				// The occurrence start is read straight from the InstanceId text.
				addStartTimeEAS16InstanceId(tssEvent, instanceId.getTextContent());
				// A null map skips UID and ClientUid, so on 16.x the UID can only come from the
				// record mapping lookup.
				addUid(tssEvent, null, serverIdStr);
				// The occurrence is deleted regardless of any other field.
				tssEvent.setDeleted(true);				// force delete event type
			}
		}
		
		// Returned even when an InstanceId update lacked a StartTime and the event stayed mostly
		// empty.
		return updateEvent;
	}
	
	
	
	/**
	 * Returns null when the key is absent; the entry is cast to Node, so it suits children
	 * expected once only.
	 */
	private String getTextContent(final Map<String,Object> nodeMap, final String key) {
		String s = null;
		final Node n = (Node) nodeMap.get(key);
		if (n != null)
			s = n.getTextContent();
		return s;
	}
	
	// Returns null only if the entry is neither a Node nor a Set
	Set<Node> getNodesSet(final Map<String,Object> nodeMap, final String key) {
		// Iterate through and build the child nodes
		Set<Node> nodesSet = null;
		// A missing key yields a new empty set and a single Node is wrapped in a new set, so
		// callers can iterate without null checks; an existing Set is returned as the same
		// instance held in the map.
		final Object o = nodeMap.get(key);
		if (o == null) {
			nodesSet = new HashSet<Node>();
		} else {
			if (o instanceof Node) {
				nodesSet = new HashSet<Node>();
				nodesSet.add((Node) o);
			} else if (o instanceof Set<?>) {
				// Unchecked cast: the map is assumed to store only Nodes in its sets.
				nodesSet = (Set<Node>) o;
			}
		}
		return nodesSet;
	}
	
	
	
	/**
	 * 	Member methods for converting the active sync event into a {@link TSSEvent}
	 * 
	 */
	
	private boolean addAllDayEvent(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		// Only the exact text "1" means all-day; "0", other text or a missing node all give false,
		// and the flag is always written.
		final String s = getTextContent(nodeMap, "AllDayEvent");
		final boolean allDay = "1".equals(s);
		_tssEvent.setIsAllDay(allDay);
		return allDay;
	}
	
	/**
	 * Fills the description from Body. With both Data and Type the Data text is used and Type 2
	 * marks it as HTML; otherwise the whole Body text is used. For a missing Body, an exception on
	 * a Windows device copies the parent's description and HTML flag, and on 16.x the body is
	 * flagged as excluded instead.
	 */
	private void addBody(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		// Starts empty so a Body with Data and Type but no usable text still sets an empty
		// description.
		String s = "";
		final Node bodyNode = (Node) nodeMap.get("Body");
		if (null != bodyNode) {
			final Map<String, Object> bodyNodeMap = Util.getChildNodeMap(bodyNode);
			final Node dataNode = (Node) bodyNodeMap.get("Data");
			final Node typeNode = (Node) bodyNodeMap.get("Type");
			// Both Data and Type are needed to use the structured form; otherwise the fallback
			// below reads the element's text directly.
			if ((null != dataNode) && (null != typeNode)) {
				s = dataNode.getTextContent();
				final String type = typeNode.getTextContent();
				// Type 2 marks HTML content; type 1 is plain text; any other type is kept as text
				// and only logged.
				if ("2".equals(type)) {
					if (null != s) {
						_tssEvent.setHtml(true);
					}
				} else if ("1".equals(type)) {
					// plain text
				} else {
					if (XLog.isLoggable(XLog.FINE)) { 
						XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addBody", 312, 0, "Unexpected data type for event body. TYPE=" + type);
					}
				}
			} else {
				// DOM text content of Body joins the text of all its descendants, so a Body
				// holding only Data still yields that text.
				s = getTextContent(nodeMap, "Body");
			}
			if (s != null) {
				// Video call parsing happens only with the video call setting on and a 16.x
				// device.
				if (Configuration.NTS_CALENDAR_VIDEO_CALL_SUPPORT.getBoolean() && (160 <= activeSyncVersion)) {

					// The marker block is split out into an OnlineMeeting by addBodyWithVideoCall.
					if (s.contains("----( Video Conference )----\r\n")) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addBody", 327, 0, "Video call found in description from device.");
						}
						addBodyWithVideoCall(_tssEvent, s);	
					} else {						
						_tssEvent.setDescription(s);
						// Without the marker an empty OnlineMeeting object is attached along with
						// the plain description.
						_tssEvent.setOnlineMeeting(new OnlineMeeting());
					}
				} else {
					_tssEvent.setDescription(s);
				}
			} else {
				// A null text still sets an empty description so the field counts as supplied.
				_tssEvent.setDescription("");
			}
		} else {
			// Inheritance from the parent applies only to exceptions (parent non-null) from
			// Windows devices whose parent description is valid.
			if ((null != parent) && (deviceType.isWindowsActiveSyncDevice()) && (parent.isValidDescription())) {
				_tssEvent.setDescription(parent.getDescription());
				if (parent.isHtml()) {
					_tssEvent.setHtml(true);
				}
			} else {
				if (160 <= activeSyncVersion) {
					_tssEvent.setBodyExcluded(true);
				}
			}
		}
	}
	
	/**
	 * Values "0" and "1" set transparency 128; any other value leaves it untouched. A Windows
	 * exception inherits the parent's value only when BusyStatus is absent entirely.
	 */
	private void addBusyStatus(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		final String s = getTextContent(nodeMap, "BusyStatus");
		if (("1".equals(s)) || ("0".equals(s))) {
			_tssEvent.setTransparency(128);
		} else {
			if ((null != parent) && (deviceType.isWindowsActiveSyncDevice()) && (null == s) && (parent.isValidStatus())) {		// must check that s is null (might be empty) to ensure valid empty event
				_tssEvent.setTransparency(parent.getTransparency());
			}
		}
	}

	/**
	 * Parses DtStamp in UTC as the last modification time; a parse failure is logged and leaves
	 * the time unset. Windows exceptions without a stamp take the parent's.
	 */
	private void addDtStamp(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		final String s = getTextContent(nodeMap, "DtStamp");
		if (s != null) {
			try {
				// The GMT formatter is shared; parse failures land in the catch below and do not
				// stop the conversion.
				final TSSDateFormat d = new TSSDateFormat(dateFormatter.parse(s), gmtCalendar);
				_tssEvent.setLastModTime(d);
			}catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) { 
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addDtStamp", 391, 0, e);						
				}
			}
		} else {
			// If missing from a Windows device, take the last modified time from the parent (if it exists)
			if ((null != parent) && (deviceType.isWindowsActiveSyncDevice()) && (parent.isValidModTime())){
				_tssEvent.setLastModTime(parent.getLastModTime());
			}
		}
	}

	
	/**
	 * Converts EndTime. Timed events are parsed as UTC. All-day ends are exclusive midnights, so
	 * one day is removed and the hour set to 20 (19 for 16.x meetings), keeping minutes and
	 * seconds. E.g. a 16.x all-day meeting ending at local T000000 on day D+1 ends at 19:00 local
	 * on day D.
	 */
	private void addEndTime(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		final String s = getTextContent(nodeMap, "EndTime");
		try {
			if (null != s) {
				Date date;	
				// The all-day check reads the top-level event, so exceptions follow the parent. On
				// 16.x all-day values are read in the event's local zone; the literal Z in the
				// pattern is plain text.
				if ((tssEvent.isAllDay()) && (160 <= activeSyncVersion)) {
					final SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					newDateFormatter.setTimeZone(localCalendar.getTimeZone());
					date = newDateFormatter.parse(s);
				} else {
					date = dateFormatter.parse(s);
				}
				if (tssEvent.isAllDay()) {
					localCalendar.setTime(date);
					localCalendar.add(Calendar.DATE, -1);

					if ((tssEvent.isMeeting()) && (160 <= activeSyncVersion)) {
						// Applies only to meetings on 16.x; other all-day events end at 20:00
						// local.
						localCalendar.set(Calendar.HOUR_OF_DAY, 19); // all day meetings end at 7pm local time on the previous day
					} else {
						localCalendar.set(Calendar.HOUR_OF_DAY, 20);
					}
					date = localCalendar.getTime();
				}
				final TSSDateFormat d = new TSSDateFormat(date, gmtCalendar);
				_tssEvent.setEndDateTime(d);
			} else if ((tssEvent.getMeetingStatus() == 3) || (tssEvent.getMeetingStatus() == 7)) {
				if (XLog.isLoggable(XLog.FINEST)) { 
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addEndTime", 460, 0, "No endtime included (attendee)");						
				}
			} else { 
				// Any other missing EndTime is logged as an error but conversion continues without
				// an end time.
				if (XLog.isLoggable(XLog.SEVERE)) { 
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addEndTime", 464, 0, "No endtime included in event from device for chair side update");						
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addEndTime", 469, 0, e);						
			}
		}
	}
	

	/**
	 * Before 16.x the location is plain text with parent and device fallbacks; from 16.x it is
	 * structured, and a missing Location node sets nothing.
	 */
	private void addLocation(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		if (activeSyncVersion < 160) {			
			addBasicLocation(_tssEvent, nodeMap, parent);
		} else {
			final Node locationNode = (Node) nodeMap.get("Location");
			
			// From version 16.0 the location is a structured node
			if (locationNode != null) {
				final Map<String, Object> childNodeMap = Util.getChildNodeMap(locationNode);
				addAdvancedLocation(_tssEvent, childNodeMap);
			} 	
		}
	}
	/**
	 * Sets the plain-text location. When it is missing: Windows exceptions copy the parent's;
	 * Apple devices with specific type 440 or above leave it unset; device types other than 435
	 * get an empty string; specific type 435 gets null and forces a resync of the event and its
	 * parent.
	 */
	private void addBasicLocation(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		final String s = getTextContent(nodeMap, "Location");
		if (s != null) {
			_tssEvent.setLocation(s);
		} else {
			// for a missing location on Windows devices, preserve the parent's value
			if ((null != parent) && (deviceType.isWindowsActiveSyncDevice())) {
				// Copied even when the parent's location is null, since no validity check is made
				// here.
				_tssEvent.setLocation(parent.getLocation());
			} else if (deviceType.isAppleActiveSyncDevice() && 440 <= deviceType.getSpecificDeviceType()){ // leave the location unset
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addBasicLocation", 510, 0,"ios 9 no location set");
				}
			} else if (435 != deviceType.getSpecificDeviceType()) {
				_tssEvent.setLocation("");
			} else {
				_tssEvent.setLocation(null);
				// The false second argument differs from the true used for the invalid until date
				// in convert.
				_tssEvent.setResyncEvent(true, false); // force resync
				if( null!= parent)
					parent.setResyncEvent(true, false); // parent event is also resynced
			}

		}
	}	
	
	/* Added for active sync version 16 and up*/
	private void addAdvancedLocation(final TSSEvent _tssEvent, final Map<String,Object> locNodeMap) {
		// Each missing child element becomes null in the AdvancedLocation.
		final AdvancedLocation advLocation = new AdvancedLocation();
		advLocation.setAnnotation( getTextContent(locNodeMap, "Annotation") );
		advLocation.setCity( getTextContent(locNodeMap, "City") );
		advLocation.setCountry( getTextContent(locNodeMap, "Country") );
		advLocation.setDisplayName( getTextContent(locNodeMap, "DisplayName") );
		advLocation.setLatitude( getTextContent(locNodeMap, "Latitude") );
		advLocation.setLongitude( getTextContent(locNodeMap, "Longitude") );
		advLocation.setPostalCode( getTextContent(locNodeMap, "PostalCode") );
		advLocation.setState( getTextContent(locNodeMap, "State") );
		advLocation.setStreet( getTextContent(locNodeMap, "Street") );
		_tssEvent.setAdvancedLocation(advLocation);
		// The plain location is derived from the structured one so both fields stay in step.
		_tssEvent.setLocation(advLocation.getLocationString());
	}

	
	/**
	 * Accepts only a single character 0, 1, 3, 5 or 7; 0 clears the meeting flag and the others
	 * set it. Longer or missing values are ignored silently, and an unknown single digit is only
	 * logged, leaving status and flag unchanged.
	 */
	private void addMeetingStatus(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		final String s = getTextContent(nodeMap, "MeetingStatus");

		if ((null != s) && (1 == s.length())){ 										// ensure is a single digit as required by ActiveSync
		
			switch (s.charAt(0)) {	
				case '1':
					_tssEvent.setMeetingStatus((byte) 1);
					_tssEvent.setMeeting(true);
					break;
				case '3':
					_tssEvent.setMeetingStatus((byte) 3);
					_tssEvent.setMeeting(true);
					break;
				case '5':
					_tssEvent.setMeetingStatus((byte) 5);
					_tssEvent.setMeeting(true);
					break;
				case '7':
					_tssEvent.setMeetingStatus((byte) 7);
					_tssEvent.setMeeting(true);
					break;
				case '0':
					_tssEvent.setMeetingStatus((byte) 0);
					_tssEvent.setMeeting(false);
					break;
				default:
					if (XLog.isLoggable(XLog.SEVERE)) { 
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addMeetingStatus", 572, 0, "Unknown meeting status " + s.charAt(0) + " in TSSEvent=" + _tssEvent);						
					}
					break;
			}
		}	
	}
	
	

	
	// Include organizer only if email or name exists, return that it was added
	private boolean addOrganizer(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		
		// Tracks whether an organizer was added so the caller can tell; convert and addInstanceId
		// ignore the result.
		boolean rc = false;
		String organizerEmail = getTextContent(nodeMap, "OrganizerEmail");
		String organizerName = getTextContent(nodeMap, "OrganizerName");
		
		/* Version 160 does not report organizer name or email
		 * Use session's login name instead
		 * Verify that this is a new meeting (valid meeting status)
		 */
		if ((null != session) && (_tssEvent.isMeeting()) &&
			(null == organizerEmail) && (null == organizerName) && 
			(160 <= activeSyncVersion) && 
			((1 == tssEvent.getMeetingStatus()) ||
			(5 == tssEvent.getMeetingStatus()))) {
			// Both name and email take the login name, so the MAILTO value below is built from it
			// too.
			organizerName = session.getLoginName();
			organizerEmail = session.getLoginName();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addOrganizer", 600, 0, "Using session's login name for organizer: " + organizerName);
			}
		}
		
		if ((organizerEmail != null) || (organizerName != null)){
			final TSSMember organizer = new TSSMember();

			if (organizerName != null){
				// With both address-cache settings on, the decoded name is mapped to a canonical
				// name; otherwise only the substitution decoding is applied.
				if(Configuration.NTS_ADDRESSCACHE_ENABLED_DEVICE_2_SERVER.getBoolean()&&Configuration.NTS_ADDRESSCACHE_ENABLED_AS_CALENDAR.getBoolean()){ 
					organizer.setName(AddressCacheManager.getInstance().getCanonicalName(AddressCacheManager.decodeILNTMailSubstitution(organizerName), false, "AddressConversionCalendarD2S"));
				}else{
					organizer.setName(AddressCacheManager.decodeILNTMailSubstitution(organizerName));
				}
			}
			
			// RSVP defaults to 1; only the exact text "0" turns it off, so a missing or other
			// value keeps 1.
			byte rsvp = 1;
			final String s = getTextContent(nodeMap, "ResponseRequested");
			if (s != null) {
				if (s.equals("0")){
					rsvp = 0;			
				}
			}
			
			// Fixed role, status and type codes for the organizer entry; attendees use the same
			// status and type but a role from addAttendeeType.
			organizer.setRole((byte) 5);
			organizer.setStatus((byte) 18);
			organizer.setType((byte) 1);
			organizer.setRSVP(rsvp);
			
			if (organizerEmail != null) {
				if(Configuration.NTS_ADDRESSCACHE_ENABLED_DEVICE_2_SERVER.getBoolean()&&Configuration.NTS_ADDRESSCACHE_ENABLED_AS_CALENDAR.getBoolean()){
					// With caching on, Outlook devices keep the raw email, 16.x devices get an
					// internet address and older ones a canonical name; with caching off the
					// decoded email is used for all.
					if(deviceType.isOutlookDevice()){
						organizer.setAttendee("MAILTO:"+organizerEmail);
					}else if(160 <= activeSyncVersion){
						organizer.setAttendee("MAILTO:"+AddressCacheManager.getInstance().getInternetAddress(AddressCacheManager.decodeILNTMailSubstitution(organizerEmail), false, true, false, false, "AddressConversionCalendarD2S"));
					}else{
						organizer.setAttendee("MAILTO:"+AddressCacheManager.getInstance().getCanonicalName(AddressCacheManager.decodeILNTMailSubstitution(organizerEmail), false, "AddressConversionCalendarD2S"));
					}
				}else{
					organizer.setAttendee("MAILTO:"+AddressCacheManager.decodeILNTMailSubstitution(organizerEmail));
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addOrganizer", 661, 0, "organizer: " + organizer.toString());
			}
			// The organizer is stored as an attendee entry of the event.
			_tssEvent.addAttendee(organizer);
			
			rc = true;
		}
		
		return rc;
	}
	
	
			
	/**
	 * Maps Sensitivity: "1", "2" or "3" give security level 2, any other non-empty text such as
	 * "0" gives level 1, and a missing or empty value falls back to baseSensitivity when given.
	 * Only the top-level event records that the device sent a value.
	 */
	private void addSensitivity(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final Integer baseSensitivity, final boolean parentTSSEvent) {
		final String s = getTextContent(nodeMap, "Sensitivity");
		if ("1".equals(s) || "2".equals(s) || "3".equals(s)) {
			_tssEvent.setSecurityLevel(2);
			if (parentTSSEvent) {
				_tssEvent.setSecurityIncludedByDevice(true);			
			}
		} else if ((null != s)&& (!s.isEmpty())) {		// any other non-empty value maps to public
			_tssEvent.setSecurityLevel(1);
			if (parentTSSEvent) {
				_tssEvent.setSecurityIncludedByDevice(true);
			}
		} else {
			if (baseSensitivity != null) {		// no value from the device, use the base sensitivity if given
				_tssEvent.setSecurityLevel(baseSensitivity);
			}
		}
	}
	
	
	
	/**
	 * Picks the start text in order ExceptionStartTime, InstanceId, StartTime, so for an exception
	 * the original occurrence time wins over its new start.
	 */
	private void addStartTime(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		String s = getTextContent(nodeMap, "ExceptionStartTime");
		if (s == null)		// from 16.0 an exception names its instance by airsyncbase:InstanceId
			s = getTextContent(nodeMap, "InstanceId");
		if (s == null)
			s = getTextContent(nodeMap, "StartTime");
		if (s != null) {
			try {
				Date date;
                // The all-day check reads the top-level event. 16.x all-day values are read as
                // local time; earlier versions are read as UTC and then moved to the local day.
                if ((tssEvent.isAllDay()) && (160 <= activeSyncVersion)) {
                        final SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
                        newDateFormatter.setTimeZone(localCalendar.getTimeZone());
                        date = newDateFormatter.parse(s);
                } else {
				        date = dateFormatter.parse(s);
                }
				if (tssEvent.isAllDay()) {
					localCalendar.setTime(date);
					
					// all day events start at 4am
					localCalendar.set(Calendar.HOUR_OF_DAY, 4);
					date = localCalendar.getTime();
				}
				final TSSDateFormat d = new TSSDateFormat(date, gmtCalendar);
				_tssEvent.setStartDateTime(d);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {	
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addStartTime", 780, 0, e);						
				}
			}
		}
	}
	// Start time taken from an EAS 16 InstanceId
	private void addStartTimeEAS16InstanceId(final TSSEvent _tssEvent, String s) {

		// Null text leaves the start unset without logging.
		if (s != null) {
			try {
				// Records whether the instance id is a midnight value; this flag and all-day are
				// both read from the top-level event.
				tssEvent.setIsEAS16MidnightInstanceId(s.endsWith("T000000Z"));
				Date date;	
				// Only an all-day event with a midnight id is re-read in the local zone and moved
				// to 4 am; any other id is taken as a UTC instant unchanged.
				if (tssEvent.isAllDay() && tssEvent.getIsEAS16MidnightInstanceId()) {
					final SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					newDateFormatter.setTimeZone(localCalendar.getTimeZone());
					date = newDateFormatter.parse(s);

					localCalendar.setTime(date);
					
					// all day events start at 4am
					localCalendar.set(Calendar.HOUR_OF_DAY, 4);
					date = localCalendar.getTime();
				} else {

					date = dateFormatter.parse(s);
				} 
				final TSSDateFormat d = new TSSDateFormat(date, gmtCalendar);
				_tssEvent.setStartDateTime(d);
				if (XLog.isLoggable(XLog.FINE)) { 
					XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addStartTimeEAS16InstanceId", 825, 0, "instanceId: " + _tssEvent.getStartDateTime() + ", midnight: " + tssEvent.getIsEAS16MidnightInstanceId());
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addStartTimeEAS16InstanceId", 830, 0, e);						
				}
			}
		}
	}		

	/**
	 * Reminder minutes become an alarm of type 20 stored in seconds. For all-day events 240
	 * minutes are added: a reminder of 15 gives 255 minutes, i.e. 15300 seconds. A non-numeric
	 * value makes Integer.parseInt throw, which is not caught here.
	 */
	private void addReminder(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		final String s = getTextContent(nodeMap, "Reminder");
		if ((s != null)	&& (!s.isEmpty())){
			final TSSAlarm alarm = new TSSAlarm();
			alarm.setType((byte) 20);
			
			// Add 4 hours because all day events are stored as a offset from 4AM
			int time = Integer.parseInt(s);
			// Reads the top-level event's all-day flag, so exceptions of an all-day series get the
			// offset too.
			if (tssEvent.isAllDay())
				time += 240;
			
			// Convert to seconds (alarm is stored in seconds)
			alarm.setTime(time*60);
			
			_tssEvent.addAlarm(alarm);
		} else {
			if ((null != parent) && (deviceType.isWindowsActiveSyncDevice()) && (parent.isValidAlarms())) {		
				// Only the parent's first alarm is copied, and only for Windows exceptions with
				// valid alarms.
				_tssEvent.addAlarm(parent.getAlarm(0));
			}
		}
	}
	
	
	/**
	 * A present but empty Subject is stored as empty; only an absent one lets a Windows exception
	 * inherit the parent's subject.
	 */
	private void addSubject(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		final String s = getTextContent(nodeMap, "Subject");
		if (s != null) {
			_tssEvent.setSubject(s);
		} else {
			if ((null != parent) && (deviceType.isWindowsActiveSyncDevice()) && (parent.isValidSummary())) {
				_tssEvent.setSubject(parent.getSubject());
			}
		}
	}
	
	

	/**
	 * Resolves the event timezone. A device TimeZone value is Base64-decoded into a TimeZoneObject
	 * and, when allowed, saved to the device profile if it differs. Without one the device profile
	 * zone is used, then the calendar profile zone, then prefTimeZone. Any exception on any path
	 * sets prefTimeZone.
	 */
	private void addTimezone(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final boolean isSaveDeviceTZInProfile) {
		final String s = getTextContent(nodeMap, "TimeZone");
		try {
			
			
			String prefDeviceTimeZoneStr = null;
			if(null != session){
				// The stored profile zone is read up front because both branches need it: for
				// comparison when saving and as the first fallback.
				prefDeviceTimeZoneStr = session.getDevicePreference(session.getDeviceName(), DevProfileConstants.DeviceTimeZoneIOS[0]);
			}
			
			if (s != null) {
				// The decoded bytes are turned into a TimeZoneObject by
				// Util.msTimeZoneToTimeZoneObject.
				final byte []tzBytes = Base64.decode(s);
				final TimeZoneObject tzo = Util.msTimeZoneToTimeZoneObject(tzBytes);
				_tssEvent.setTZObject(tzo);
				
				// The timezone received from the device is checked against the value stored in the device profile and updated
				if (isSaveDeviceTZInProfile){
				
					//Get the device timezone string to store in device profile
					String deviceTZstr=TimeZoneUtil.timeZone2TimeZoneString(tzo.getTimeZone(), null, true);				
					// Drop whatever follows the last $ZN= marker
					int index=deviceTZstr.lastIndexOf( "$ZN=");
					if(-1 != index && (index < (deviceTZstr.length() - 4) )){
						deviceTZstr = deviceTZstr.substring(0, index +4); // keep the 4 characters of the marker itself
					}
					
					// The profile is written only when no zone is stored yet or the stored string
					// differs, avoiding a write on every Add.
					if(null == prefDeviceTimeZoneStr || !prefDeviceTimeZoneStr.equals(deviceTZstr) ){
												
						final Map<String,String[]> propDevice= new HashMap<String, String[]>();
						propDevice.put(DevProfileConstants.DeviceTimeZoneIOS[0],new String[]{deviceTZstr,"S"});
						final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
						final DominoDeviceProfileAccess profileReq=new DominoDeviceProfileAccess(dbInfo);	
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addTimezone", 909, 0, "Updating device timezone: "+deviceTZstr);						
						}
						// Without a session the computed string is not written.
						if(null != session){
							profileReq.updateFromDevice(session.getDeviceName(), propDevice, session.getDeviceType(), ActionConstants.SyncProtocol.ACTIVESYNC, session.getLocale());
						}
					}
				}
				
			} else { // if timezone was missing, use the device profile one if not null, else the Notes calendar profile or pref timezone
				// A stored device zone string takes precedence over the calendar profile.
				if (null != prefDeviceTimeZoneStr) {
					if(XLog.isLoggable(XLog.FINEST)){
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addTimezone", 932, 0,"Using device profile timezone: " + prefDeviceTimeZoneStr );
					}
					
					_tssEvent.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(TimeZoneUtil.timeZoneString2TimeZone(prefDeviceTimeZoneStr)));
				} else {
					final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
					// The calendar profile is consulted only when the dispatch thread's database
					// info is present and set.
					if ((null != dbInfo) && (dbInfo.isSet())) {
						final String tzStr = EventUtil.getTimeZoneStr(dbInfo.getTravelerUser(), dbInfo.getServer(), dbInfo.getPath());
						if ((null != tzStr) && (!tzStr.isEmpty())) {
							if(XLog.isLoggable(XLog.FINEST)){
								XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addTimezone", 945, 0,"Using Notes calendar profile timezone: " + tzStr );
							}
							
							_tssEvent.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(TimeZoneUtil.timeZoneString2TimeZone(tzStr)));
						}
					}
					
					// prefTimeZone is used when neither profile gave a valid zone.
					if (!_tssEvent.isValidTimeZone()) {
						if(XLog.isLoggable(XLog.FINEST)){
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addTimezone", 952, 0,"Using user preference timezone " + prefTimeZone);
						}
						_tssEvent.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(prefTimeZone)); 
													
					}
				} 	
			}
		} catch (Exception ex) {		
			if (XLog.isLoggable(XLog.SEVERE)) { 
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addTimezone", 960, 0,"Use user preference timezone " + prefTimeZone, ex );						
			}
			// Guarantees the event always ends up with a zone, so the localCalendar built right
			// after this call has one to use.
			_tssEvent.setTZObject(TimeZoneUtil.timeZone2TimeZoneObject(prefTimeZone)); 

		}
	}

	/**
	 * Sets the UID and event id. A UID node wins: Outlook devices keep it as UID, and an encoded
	 * UID (length Event.ASuidLength containing the marker text) is stored whole as UID while the
	 * event id is built from its suffix after 80 characters. On 16.x without UID, ClientUid fills
	 * both; failing that, the id is looked up from the record mapping.
	 */
	private void addUid(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final String serverIdStr) throws NumberFormatException {
		String s = (nodeMap != null)?getTextContent(nodeMap, "UID"):null;
		if (s != null) {
			// Keep the original UID for Outlook devices
			if (deviceType.isOutlookDevice()) {
				_tssEvent.setUID(s);
			}
			
			// Encoded UIDs contain the actual UID after the first 80 characters
			if ((s.length() == Event.ASuidLength) && (s.indexOf("646C6F747573") != -1)) {
				_tssEvent.setUID(s);								// save original UID
				s = s.substring(80);
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 979, 0,"uid=" + s);						
				}
				
				// The extracted suffix is re-encoded by Event.UidEncode to form the event id.
				s = Event.UidEncode(s);
			}
			_tssEvent.setEventID(s);
		} else if (160 <= activeSyncVersion) {
			s = (nodeMap != null)?getTextContent(nodeMap, "ClientUid"):null;
			if (null != s) {
				if(XLog.isLoggable(XLog.FINEST)){
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 992, 0,"Using ClientUID: " + s);						
				}
				// ClientUid serves as both UID and event id, without encoding.
				_tssEvent.setUID(s);
                                _tssEvent.setEventID(s);
			} else if (null != serverIdStr && null != session) {
                                if(XLog.isLoggable(XLog.FINEST)){
                                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 998, 0,"Using serverIDStr: " + serverIdStr);
                                }
				// Build UID lookup using ServerIds and accountId from session  
                                try {
					// First step: map account, device and server id to the stored record id; a
					// null row means the device's id is unknown and nothing is set.
					final SelectDeviceRecordToGudMapping.ResultRow rr = SelectDeviceRecordToGudMapping.getOneRow(session.getAccountIDLong(), session.getDeviceID().getValue(), serverIdStr);
                                        if (rr != null) {
                                                if(XLog.isLoggable(XLog.FINEST)){
                                                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 1007, 0,"acctid: " + session.getAccountIDLong() + ", Gud " + rr.gudRecId);
                                                }
						/* Use account id and GUID to grab record
                                                 */
						final SelectGUIDFromAccountIdLGUID.ResultRow r2 = SelectGUIDFromAccountIdLGUID.getOneRow(session.getAccountIDLong(), rr.gudRecId);
                                                if (null != r2) {						
							_tssEvent.setEventID(Event.UidEncode(r2.guid));
							_tssEvent.setUID(r2.guid);
							if(XLog.isLoggable(XLog.FINEST)){
								XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 1014, 0,"UNID via select:" + r2.guid);
							}
                                                } else if(XLog.isLoggable(XLog.FINE)){
                                                        XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 1018, 0,"No GUID (UNID) found.");              
                                                }
                                        } else if(XLog.isLoggable(XLog.FINE)){
                                                XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 1023, 0,"No gudmapping found for device provided serverID " + serverIdStr);
                                        }
				} catch (Exception select) {
					if(XLog.isLoggable(XLog.FINE)){
						XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addUid", 1028, 0,"No UNID found for device provided serverID " + serverIdStr, select);
					}
                                }
			}
		}
	}
	
	
	
	/**
	 * Adds each Attendee child with role from AttendeeType, status 18, type 1 and the event's
	 * RSVP. Returns true when any attendee was added or the list was marked empty. Without an
	 * Attendees node, Windows exceptions copy the parent's attendees.
	 */
	private boolean addAttendees(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		
		boolean rc = false;
						
		final Node attendeesNode = (Node) nodeMap.get("Attendees");
		if (attendeesNode != null) {
			// Same RSVP rule as the organizer: only the exact text "0" disables it.
			byte rsvp = 1;
			final String s = getTextContent(nodeMap, "ResponseRequested");
			if (s != null) {
				if (s.equals("0"))
					rsvp = 0;			
			}
			
			final Map<String, Object> attendeesNodeMap = Util.getChildNodeMap(attendeesNode);			
			
			// add each attendee
			final Set<Node> attendeeNodes = getNodesSet(attendeesNodeMap, "Attendee");
			final Iterator<Node> iter = attendeeNodes.iterator();
			while (iter.hasNext()) {
				final Node attendeeNode = iter.next();
				final Map<String, Object> attendeeNodeMap = Util.getChildNodeMap(attendeeNode);
				
				final TSSMember attendee = new TSSMember();

				// Role first, then fixed status and type, then name and email; each attendee gets
				// a new TSSMember.
				addAttendeeType(attendee, attendeeNodeMap);
				attendee.setStatus((byte) 18);
				attendee.setType((byte) 1);
				attendee.setRSVP(rsvp);
				
				addAttendeeName(attendee, attendeeNodeMap);
				addAttendeeEmail(attendee, attendeeNodeMap);
				
				_tssEvent.addAttendee(attendee);
				
				rc = true;
			}
			
			
			// If <Attendees/> empty exists in event must mark attendees as empty as well (required, else ignored)
			
			if ( ((tssEvent.isMeeting()) || ((null != parent) && (parent.isMeeting()))) && (!_tssEvent.isValidAttendees())) {
				_tssEvent.setAttendeesEmpty();
				rc = true;
			} 
			
		// else if has windows parent and has valid attendees
		} else if ((null != parent) && (deviceType.isWindowsActiveSyncDevice()) && (parent.isValidAttendees())) {
			// The parent's member objects themselves are added to the exception's list.
			final Iterator<BaseMember> it = parent.getAttendees().iterator();
			while (it.hasNext()) { 
				_tssEvent.addAttendee(it.next());
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * AttendeeType "1" or a missing type gives role 16 and "2" gives role 8; "3" or any other
	 * value leaves the role unset.
	 */
	private void addAttendeeType(final TSSMember attendee, final Map<String,Object> attendeeNodeMap) {
		final String type = getTextContent(attendeeNodeMap, "AttendeeType");
		if (type != null) {
			if (type.equals("1"))
				attendee.setRole((byte) 16);
			else if (type.equals("2")) 
				attendee.setRole((byte) 8);
			// type 3 is ignored
			}
		else
			attendee.setRole((byte) 16);
	}
	
	private void addAttendeeName(final TSSMember attendee, final Map<String,Object> attendeeNodeMap) {
		final String s = getTextContent(attendeeNodeMap, "Name");
		if (s != null)
			attendee.setName(s);
	}
	
	
	/**
	 * Strips any number of leading MAILTO: or mailto: prefixes and trims after each, so
	 * "mailto:mailto:x" becomes "x". A bare "mailto:" of length 7 is kept as-is. The result is
	 * then stored with an upper-case MAILTO: prefix.
	 */
	private void addAttendeeEmail(final TSSMember attendee, final Map<String,Object> attendeeNodeMap) {
		String s = getTextContent(attendeeNodeMap, "Email");
		
		if (s != null) {
			
			
			// Some devices prefix the attendee Email address with mailto:
			// Note that the code is checking for and removing mailto: on the front, not trimming mailto on the back
			
			while ((s.startsWith("MAILTO:") || (s.startsWith("mailto:"))) && (s.length() > 7)) {	
				if (XLog.isLoggable(XLog.WARNING)) { 
					XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addAttendeeEmail", 1117, 0,"The attendee email address from the device contained 'mailto:'.  The value was " + s);						
				}
				s = s.substring(7).trim();
			}
			// Outlook devices keep the stripped address without decoding or cache mapping.
			if (deviceType.isOutlookDevice()) {
				attendee.setAttendee("MAILTO:" + s);  
                        }else{
                                // With caching on, 16.x devices get an internet address and older
                                // ones a canonical name; otherwise only substitution decoding is
                                // applied.
                                if(Configuration.NTS_ADDRESSCACHE_ENABLED_DEVICE_2_SERVER.getBoolean()&&Configuration.NTS_ADDRESSCACHE_ENABLED_AS_CALENDAR.getBoolean()){
                                        if(160 <= activeSyncVersion){
                                                attendee.setAttendee("MAILTO:"+AddressCacheManager.getInstance().getInternetAddress(AddressCacheManager.decodeILNTMailSubstitution(s), false, true, false, false, "AddressConversionCalendarD2S"));
                                        }else{
                                                attendee.setAttendee("MAILTO:"+AddressCacheManager.getInstance().getCanonicalName(AddressCacheManager.decodeILNTMailSubstitution(s), false, "AddressConversionCalendarD2S"));
                                        }
                                }else{
                                        attendee.setAttendee("MAILTO:"+AddressCacheManager.decodeILNTMailSubstitution(s));
                                }
                        }
		}
	}
	/**
	 * Joins Category texts with commas and no spaces in the set's iteration order; an empty result
	 * leaves the category unset. Without a Categories node, Windows exceptions copy the parent's.
	 */
	private void addCategories(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final TSSEvent parent) {
		final StringBuilder categories = new StringBuilder();
		final Node categoriesNode = (Node) nodeMap.get("Categories");
		
		if (categoriesNode != null) {
			final Map<String, Object> categoriesNodeMap = Util.getChildNodeMap(categoriesNode);
			// add each category
			final Set<Node> categoryNodes = getNodesSet(categoriesNodeMap, "Category");
			final Iterator<Node> iter = categoryNodes.iterator();
			while (iter.hasNext()) {
				// must be delimited by a comma, it allows no spaces
				final Node categoryNode = iter.next();
				final String category = categoryNode.getTextContent();
				if (category != null) {
					if (categories.length() > 0) {
						categories.append(',');
					}
					categories.append(category);
				}
			}
			if (categories.length() > 0) {
				_tssEvent.setCategory(categories.toString());
			}
		} else {
			if ((null != parent) && (deviceType.isWindowsActiveSyncDevice()) && (parent.isValidCategories())) {
				_tssEvent.setCategory(parent.getCategory());
			}
		}
	}
	/**
	 * Builds at most one recurrence rule from the Recurrence element; an empty element adds
	 * nothing. Each part is read independently, so missing parts leave the rule's defaults.
	 */
	private void addRecurrence(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		
		final Node recurrenceNode = (Node) nodeMap.get("Recurrence");
		
		if (null != recurrenceNode) {
			final Map<String, Object> recurrenceNodeMap = Util.getChildNodeMap(recurrenceNode);
			if ((null != recurrenceNodeMap) && (!recurrenceNodeMap.isEmpty())){		// skip an empty <Recurrence/> tag
				final TSSRecurring tssRecurring = new TSSRecurring();
				
				// Start time is taken from the event
				addRecurrenceStartTime(tssRecurring, nodeMap);
				addRecurrenceType(tssRecurring, recurrenceNodeMap);
				addRecurrenceOccurrences(tssRecurring, recurrenceNodeMap);
				addRecurrenceInterval(tssRecurring, recurrenceNodeMap);
				addRecurrenceDayOfWeek(tssRecurring, recurrenceNodeMap);
				addRecurrenceDayOfMonth(tssRecurring, recurrenceNodeMap);
				addRecurrenceWeekOfMonth(tssRecurring, recurrenceNodeMap);
				addRecurrenceMonthOfYear(tssRecurring, recurrenceNodeMap);
				
                                // Runs last because the device-type 405 branch of
                                // addRecurrenceUntil needs the start set above.
                                addRecurrenceUntil(tssRecurring, recurrenceNodeMap);
				
				_tssEvent.addRecurring(tssRecurring);
			}
		}
	}
	
	/**
	 * Same conversion as the event start: UTC for timed events, local parse on 16.x for all-day,
	 * and 4 am for all-day; parse failures are logged and leave the start unset.
	 */
	private void addRecurrenceStartTime(final TSSRecurring tssRecurring, final Map<String,Object> nodeMap) {
		final String s = getTextContent(nodeMap, "StartTime");
		if (s != null) {
			try {
				Date date;
				if ((tssEvent.isAllDay()) && (160 <= activeSyncVersion)) {
					final SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					newDateFormatter.setTimeZone(localCalendar.getTimeZone());
 					date = newDateFormatter.parse(s);
				} else {
					date = dateFormatter.parse(s);
				}
				if (tssEvent.isAllDay() ) {
					localCalendar.setTime(date);
					
					// all day events start at 4am
					localCalendar.set(Calendar.HOUR_OF_DAY, 4);
					date = localCalendar.getTime();
				}
				final TSSDateFormat d = new TSSDateFormat(date, gmtCalendar);				
				tssRecurring.setStartDateTime(d);			
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addRecurrenceStartTime", 1240, 0, e);						
				}
			}
		}
	}
	
	/**
	 * Maps Type 0 to frequency 1, 1 to 2, 2 and 3 to 3, and 5 and 6 to 4; 4 or any other value
	 * leaves the frequency unset.
	 */
	private void addRecurrenceType(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "Type");
		if ("0".equals(s)) {
			tssRecurring.setFrequency((byte) 1);
		} else if ("1".equals(s)) {
			tssRecurring.setFrequency((byte) 2);
		} else if ("2".equals(s)) {
			tssRecurring.setFrequency((byte) 3);
		} else if ("3".equals(s)) {
			tssRecurring.setFrequency((byte) 3);
		} else if ("5".equals(s)) {
			tssRecurring.setFrequency((byte) 4);
		} else if ("6".equals(s)) {
			tssRecurring.setFrequency((byte) 4);
		}
	}
	
	/**
	 * A non-numeric Occurrences value throws NumberFormatException out of this method; the same
	 * holds for the other numeric parts below.
	 */
	private void addRecurrenceOccurrences(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "Occurrences");
		if (s != null)
			tssRecurring.setCount(Integer.parseInt(s));
	}
	
	private void addRecurrenceInterval(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "Interval");
		if (s != null)
			tssRecurring.setInterval(Integer.parseInt(s));
	}
	
	/**
	 * Rotates the day mask so Sunday moves from bit 0 to bit 6 and every other day drops one bit.
	 * E.g. 65 (Sunday and Saturday): Sunday bit cleared gives 64, shifted gives 32, Sunday added
	 * at 0x40 gives 96; Monday alone, 2, becomes 1.
	 */
	private void addRecurrenceDayOfWeek(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "DayOfWeek");
		if (s != null) {
			int daysOfWeek = Integer.parseInt(s);
			
			// get sunday out front
			final boolean sunday = (daysOfWeek & 1) == 1;
			
			// clear out sunday
			if (sunday) {
				daysOfWeek = daysOfWeek & 0xfffffffe;
			}
			
			// shift everyone down one
			daysOfWeek = daysOfWeek >> 1;

			// move sunday to the bit after saturday
			if (sunday) {
				daysOfWeek = daysOfWeek | 0x40;
			}
			tssRecurring.setDaysOfWeek((short) daysOfWeek);
		}
	}
	
	private void addRecurrenceDayOfMonth(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "DayOfMonth");
		if (s != null) {
			// Day n becomes bit n-1: DayOfMonth 15 gives 2^14 = 16384.
			final int daysOfMonth = (int) (Math.pow(2, Integer.parseInt(s) - 1));
			tssRecurring.setDaysOfMonth(daysOfMonth);
		}
	}
	
	private void addRecurrenceWeekOfMonth(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "WeekOfMonth");
		if (s != null) {
			// Week n becomes bit n-1: WeekOfMonth 3 gives 4 and 5 gives 16, which fits the byte.
			final int weekOfMonth = (int) Math.pow(2, Integer.parseInt(s) - 1);
			tssRecurring.setWeeksOfMonth((byte) weekOfMonth);
		}
	}
	
	private void addRecurrenceMonthOfYear(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "MonthOfYear");
		if (s != null) {
			// Month n becomes bit n-1: MonthOfYear 12 gives 2048, which fits the short.
			final int monthOfYear = (int) Math.pow(2, Integer.parseInt(s) - 1);
			tssRecurring.setMonthsOfYear((short) monthOfYear);
		}
	}
	/**
	 * For specific device type 405 only the yyyyMMdd digits of Until are used, combined with the
	 * recurrence start's local time of day (4 am for all-day). Otherwise Until is converted like a
	 * start time and turned into a TSSDate. Failures are logged and leave until unset.
	 */
	private void addRecurrenceUntil(final TSSRecurring tssRecurring, final Map<String,Object> recurrenceNodeMap) {
		final String s = getTextContent(recurrenceNodeMap, "Until");
		if (s != null) {
			try {
                            if (deviceType.getSpecificDeviceType() == 405) {
                                int year = Integer.parseInt(s.substring(0,4));
                                // Calendar months count from 0, so "06" becomes 5.
                                int month = Integer.parseInt(s.substring(4,6)) - 1;
                                int day = Integer.parseInt(s.substring(6,8));
				// The recurrence start is moved into the local calendar and only year, month and
				// day are replaced, so the until keeps the start's time of day.
				final Date date = tssRecurring.getStartFormat().getDate(gmtCalendar);
				localCalendar.setTime(date);
				localCalendar.set(Calendar.YEAR,year);
                                localCalendar.set(Calendar.MONTH,month);
                                localCalendar.set(Calendar.DATE,day);
				if (tssEvent.isAllDay()) {
					// all day events start at 4am
					localCalendar.set(Calendar.HOUR_OF_DAY, 4);
				}
				final TSSDate until = new TSSDate(localCalendar.getTime());
				tssRecurring.setUntil(until);
                             }
                             else {
				Date date;
				// The all-day flag is the top-level event's, as in the start conversion.
				if ((tssEvent.isAllDay()) && (160 <= activeSyncVersion))  {
					final SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					newDateFormatter.setTimeZone(localCalendar.getTimeZone());
					date = newDateFormatter.parse(s);
				} else {
					date = dateFormatter.parse(s);
				}
				if (tssEvent.isAllDay()) {
					localCalendar.setTime(date);
					
					// all day events start at 4am
					localCalendar.set(Calendar.HOUR_OF_DAY, 4);
					date = localCalendar.getTime();
				}
				final TSSDateFormat d = new TSSDateFormat(date, gmtCalendar);
				final TSSDate until = d.getTSSDate(gmtCalendar);
				tssRecurring.setUntil(until);
                             }
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addRecurrenceUntil", 1417, 0, e);						
				}
			}
		}
	}	
	
	
	
	/**
	 * Turns each Exception child into a TSSEvent on the parent. With a StartTime it is a changed
	 * occurrence built with the parent as fallback; without one it only carries its original time
	 * and, if flagged, deletion. Every exception shares the parent's timezone object.
	 */
	private void addExceptions(final TSSEvent _tssEvent, final Map<String,Object> nodeMap, final boolean isAllDayEvent) {
		final Node exceptionsNode = (Node) nodeMap.get("Exceptions");
		
		if (exceptionsNode != null) {
			final Map<String, Object> exceptionsNodeMap = Util.getChildNodeMap(exceptionsNode);		
			
			// add each exception
			final Set<Node> exceptionNodes = getNodesSet(exceptionsNodeMap, "Exception");
			final Iterator<Node> iter = exceptionNodes.iterator();
			while (iter.hasNext()) {
				final Node exceptionNode = iter.next();
				final Map<String, Object> exceptionNodeMap = Util.getChildNodeMap(exceptionNode);
				final TSSEvent tssExceptionEvent = new TSSEvent();
												
				// An exception without a StartTime is handled as a deletion
				final String s = getTextContent(exceptionNodeMap, "StartTime");
				if (s != null) {

					// Exceptions inherit the parent's all-day flag; convert clears it again later
					// for all-day meetings.
					tssExceptionEvent.setIsAllDay(isAllDayEvent);
					
					// These are exceptions to recurring events, NOT new events, so this is not an simulated exception
					
					addBody(tssExceptionEvent, exceptionNodeMap, _tssEvent);					
					addBusyStatus(tssExceptionEvent, exceptionNodeMap, _tssEvent);					
					addDtStamp(tssExceptionEvent, exceptionNodeMap, _tssEvent);			
					
					// Start time is set to exception start time
					addStartTime(tssExceptionEvent, exceptionNodeMap);
					addExceptionStartTime(tssExceptionEvent, exceptionNodeMap);
					addEndTime(tssExceptionEvent, exceptionNodeMap);
					addLocation(tssExceptionEvent, exceptionNodeMap, _tssEvent);				
					// Defaults to the parent's level; false keeps the device-included flag off for
					// exceptions.
					addSensitivity(tssExceptionEvent, exceptionNodeMap, _tssEvent.getSecurityLevel(), false);
					addReminder(tssExceptionEvent, exceptionNodeMap, _tssEvent);
					addSubject(tssExceptionEvent, exceptionNodeMap, _tssEvent);
					addAttendees(tssExceptionEvent, exceptionNodeMap, _tssEvent);
					addCategories(tssExceptionEvent, exceptionNodeMap, _tssEvent);					
					
					// Calculate the duration					
					final int duration = (int) ((tssExceptionEvent.getEndDateTime(gmtCalendar).getDate(gmtCalendar).getTime() - tssExceptionEvent.getExceptionDateTime().getDate(gmtCalendar).getTime()) / 1000);
					tssExceptionEvent.setDuration(duration);
					
				} else {	
					// With no StartTime, addExceptionStartTime sets nothing, so only the original
					// occurrence time and the delete flag are carried.
					addStartTime(tssExceptionEvent, exceptionNodeMap);	
					addExceptionStartTime(tssExceptionEvent, exceptionNodeMap);		
					addDeleted(tssExceptionEvent, exceptionNodeMap);
				}		
				// The parent's timezone object itself is shared, not a copy.
				tssExceptionEvent.setTZObject(_tssEvent.getTZObject());
				_tssEvent.addException(tssExceptionEvent);
			}
		}
	}
	
	
	/**
	 * Only the exact text "1" marks the exception deleted; anything else leaves the flag
	 * unchanged.
	 */
	private void addDeleted(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		final String s = getTextContent(nodeMap, "Deleted");
		if ((null != s) && ("1".equals(s))) {
			_tssEvent.setDeleted(true);
		}
	}	
	
	/**
	 * Stores the StartTime node as the exception date time, converted like a start: 4 am local for
	 * all-day, UTC otherwise, based on the top-level event's flag.
	 */
	private void addExceptionStartTime(final TSSEvent tssExceptionEvent, final Map<String, Object> exceptionNodeMap) {		
		final String s = getTextContent(exceptionNodeMap, "StartTime");
		if (null != s) {
			try {
				Date date;
				if ((tssEvent.isAllDay()) && (160 <= activeSyncVersion)) {
					final SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
					newDateFormatter.setTimeZone(localCalendar.getTimeZone());
 					date = newDateFormatter.parse(s);
				} else {
					date = dateFormatter.parse(s);
				}
				if (tssEvent.isAllDay()) {
					localCalendar.setTime(date);
					localCalendar.set(Calendar.HOUR_OF_DAY, 4);
					date = localCalendar.getTime();
				}
				final TSSDateFormat d = new TSSDateFormat(date, gmtCalendar);
				tssExceptionEvent.setExceptionDateTime(d);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addExceptionStartTime", 1517, 0, "Invalid StartTime: " + s, e);						
				}
			}
		}
	}	
	
	/**
	 * Statuses 3 and 7 return true and set the alternate event id to "DELETE" as a side effect;
	 * any other or missing status returns false with no change.
	 */
	private boolean isMeetingReceivedStatus(final TSSEvent _tssEvent, final Map<String,Object> nodeMap) {
		final String s = getTextContent(nodeMap, "MeetingStatus");
		if ("3".equals(s) || "7".equals(s)) {
			_tssEvent.setAlternateEventID("DELETE");
			return true;
		} else {
			return false;
		}
	}
	
		/**
		 * Splits a video-call block out of the body: the text between the marker and the end
		 * marker becomes the OnlineMeeting URL and the block is removed. E.g. "Agenda\r\n" +
		 * marker + "URL" + end marker + "\r\nNotes" gives URL "URL" and description
		 * "Agenda\r\n\r\nNotes". Without the end marker the full body is kept and no OnlineMeeting
		 * is set.
		 */
		private void addBodyWithVideoCall(final TSSEvent _tssEvent, String body) {
			if (activeSyncVersion >= 160) {
					String sem = "----( Video Conference )----\r\n";
					String semEnd = "\r\n---===---";
					
					String videoCall = null;
					
					int startTagIdx = body.indexOf(sem);
					int endTagIdx = -1;
					
					// addBody calls this only after finding the start marker, so startTagIdx is
					// never -1 here.
					int startVideoCall = startTagIdx + sem.length();
					int endVideoCall = body.indexOf(semEnd, startVideoCall);
					
					// endVideoCall == -1 means missing semEnd part, it is not our case
					if (endVideoCall != -1) {
						videoCall = body.substring(startVideoCall, endVideoCall).trim();
												
						StringBuilder newBody = new StringBuilder();
						newBody.append(body.substring(0, startTagIdx));
						
						endTagIdx = endVideoCall + semEnd.length();
						newBody.append(body.substring(endTagIdx));
						
						// The remaining body is trimmed, so spacing around the removed block is
						// reduced to what lay between the two parts.
						body = newBody.toString().trim();
					}

					if (videoCall != null ) {
						OnlineMeeting olmObj = new OnlineMeeting();
						olmObj.setConfURL(videoCall);
						_tssEvent.setOnlineMeeting(olmObj);
					}
				}
			// The description is set on every path, including below 16.x where no splitting
			// happens.
			_tssEvent.setDescription(body);
		}
	/**
	 * Converts an InstanceId update into a single-occurrence event. StartTime is required; without
	 * it only a log entry is written. The start comes from the InstanceId, the exception date time
	 * from StartTime, and the duration is the end minus the exception date time.
	 */
	private void addInstanceId(final TSSEvent _tssEvent, final Map<String, Object> nodeMap, final String instanceId, final String serverIdStr, final boolean isSaveDeviceTZInProfile) {
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addInstanceId", 1590, 0 );
		}
		
		final String s = getTextContent(nodeMap, "StartTime");
		if (s != null) {			
			
			_tssEvent.setEAS16InstanceOnly(true);
			
			addMeetingStatus(_tssEvent, nodeMap);						
			// A single occurrence carrying attendees is promoted to a meeting even when
			// MeetingStatus did not say so.
			if (addAttendees(_tssEvent, nodeMap, null) && (!_tssEvent.isMeeting())) {		// an instance with attendees is a meeting
				_tssEvent.setMeeting(true);
			}
			
			// The device timezone is saved to the profile only when the caller allows it and the
			// command is an Add.
			addTimezone(_tssEvent, nodeMap, (isSaveDeviceTZInProfile && ("Add".equals(node.getNodeName()))));
			// Rebuilt here because this path never ran the localCalendar setup in convert's main
			// branch.
			localCalendar = new GregorianCalendar(_tssEvent.getTimeZone());			
			// Set before the start conversion so the midnight check in addStartTimeEAS16InstanceId
			// sees the all-day flag.
			addAllDayEvent(_tssEvent, nodeMap);
			addOrganizer(_tssEvent, nodeMap);
			addBody(_tssEvent, nodeMap, null);
			addBusyStatus(_tssEvent, nodeMap, null);
			addDtStamp(_tssEvent, nodeMap, null);
			// The occurrence start is the InstanceId; StartTime is kept separately as the
			// exception date time on the next line.
			addStartTimeEAS16InstanceId(_tssEvent, instanceId); 
			addExceptionStartTime(_tssEvent, nodeMap);
			addEndTime(_tssEvent, nodeMap);
			addLocation(_tssEvent, nodeMap, null);
			addSensitivity(_tssEvent, nodeMap, null, false);
			addReminder(_tssEvent, nodeMap, null);
			addSubject(_tssEvent, nodeMap, null);
			addUid(_tssEvent, nodeMap, serverIdStr);
			addCategories(_tssEvent, nodeMap, null);
			
			// Calculate the duration					
			final int duration = (int) ((_tssEvent.getEndDateTime(gmtCalendar).getDate(gmtCalendar).getTime() - _tssEvent.getExceptionDateTime().getDate(gmtCalendar).getTime()) / 1000);
			_tssEvent.setDuration(duration);	

		} else {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "ActiveSyncEvent2TSSEventConverter", "addInstanceId", 1648, 0, "StartTime missing for instanceId update (" + serverIdStr + ", " + instanceId + "), ignored");
			}
		}
	}
}

package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.TSSDataTypes.BaseMember;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Converts a calendar UpdateEvent into Active Sync data.
 */
final class TSSEvent2ActiveSyncEventConverter extends AbstractTSSEvent2ActiveSyncConverter {
    // = Fields =
    private final UpdateEvent event;

    private final int activeSyncVersion;

    private final DeviceType deviceType;

    // = Constructors =

    /**
     * @param _event
     *            com.pelrara.sync.TSS.Action.UpdateEvent
     * @param _changes
     *            org.w3c.dom.Element
     */
    public TSSEvent2ActiveSyncEventConverter(UpdateEvent _event, Element _changes,
            int _activeSyncVersion, DeviceType _deviceType) {
        super(_changes, new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"), "Calendar:");
        this.event = _event;
        this.activeSyncVersion = _activeSyncVersion;
        this.deviceType = _deviceType;
    }

    /**
     * Convert a UpdateEvent to Active Sync data
     * 
     * @return String containing the id of the converted object
     */
    @Override
    String convert() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "TSSEvent2ActiveSyncEventConverter", "convert", 54, 0);
        }

        // First thing we need to do is convert the raw data into a TSS object
        TSSEvent tssEvent = event.getEventData(null);

        // Inner methods need this set up for reference
        localCalendar = new GregorianCalendar(tssEvent.getTimeZone());

        // Check if there's a "special" field 
        RawValue realUNID = null; 
        ActionObject ao = event.getActionObject();
        // Only with at least two columns: column 0 holds labels and column 1 holds values. The
        // value is taken from the row where the label matched, because its position varies.
        if(null != ao && ao.numberOfColumns() >= 2 && Gatekeeper.CALENDAR_GHOST_IOS_INITIAL.isFeatureEnabled()) {

            // Get object attribute names
            List<Object> labels = ao.getColumn(0);
            if (null != labels) {
                for (int i = 0; i < labels.size(); i++) {
                    RawValue rawLabel = (RawValue) labels.get(i);
                    String strLabel = rawLabel.toString();
                    if ("X-IBM-MEETING-UNID".equals(strLabel)) {
                        // Get the target uniqueID.
                        // Field 1 is not always the same field
                        realUNID = ao.elementAt(1, i);                    
                    }                
                }
            }
        }
        
        // Determine the action to use
        String id = event.getDeviceRecordID().getValue();

        BaseMember syncUser = findSyncUserInAttendees(tssEvent);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "TSSEvent2ActiveSyncEventConverter", "convert", 83, 0,
                    "syncUser for main event=" + syncUser);
        }

        boolean isMeeting = isMeeting(tssEvent);
        boolean isChair = (isMeeting && (null != syncUser) && syncUser.isChairRole());

        int actionType = event.getActionType();
        String commandType;
        switch (actionType) {
        case ActionConstants.ACTION_INSERT_RECORD:
            commandType = "Add";
            break;
        // Some Apple devices receive a Delete instead of a Change in these cases. The 435
        // threshold on the specific device type separates the rules: a value of exactly 435
        // deletes on a recurrence-rule update or a single non-exception occurrence. Below 435, or
        // for the chair, a newly added rule, or a non-meeting when the config flag is set, it
        // deletes when there is a single occurrence or the attendees are valid.
        case ActionConstants.ACTION_UPDATE_RECORD:
            // In these cases Apple devices get a delete instead of a change
            if (deviceType.isAppleActiveSyncDevice()
                    && ((435 == deviceType.getSpecificDeviceType()
                            && (tssEvent.getRRuleUpdated() || (1 == tssEvent.getRecurringCount() && tssEvent
                                    .getExceptionCount() == 0)))
                            || (435 > deviceType.getSpecificDeviceType()
                            || isChair 
                            || tssEvent.getRRuleAdded() 
                            || (Configuration.NTS_CALENDAR_DELETEADD_APPLE_APPOINTMENTS.getBoolean() && (!isMeeting) ))
                            && (1 == tssEvent.getRecurringCount()
                            || tssEvent.isValidAttendees()
                            ) ) ) {
                Element deleteElement = ActiveSyncDTD.DTD.makeSubelement(changes, "Delete", "AirSync:");
                ActiveSyncDTD.DTD.makeSubelement(deleteElement, "ServerId", "AirSync:", id);
                // The "X" prefix marks the returned id as a delete, not an add or change.
                id = "X" + id;
                return id;
            } else {
                commandType = "Change";
            }
            break;
        default:
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "TSSEvent2ActiveSyncEventConverter", "convert", 131, 0,
                        "Invalid action type (" + actionType + ")");
            }
            // An unknown action type emits nothing and returns null.
            return null;
        }

        // Add in the commandType and id elements
        Element addElement = ActiveSyncDTD.DTD.makeSubelement(changes, commandType, "AirSync:");
        // Kept for helpers that add elements to the command element after ApplicationData.
        specificElement = addElement;
        ActiveSyncDTD.DTD.makeSubelement(addElement, "ServerId", "AirSync:", id);

        // First add the ApplicationData element
        Element appDataElement = ActiveSyncDTD.DTD.makeSubelement(addElement, "ApplicationData",
                "AirSync:");

        // Next add in the various elements
        addAllDayEvent(appDataElement, tssEvent, activeSyncVersion);
        addBody(appDataElement, tssEvent, activeSyncVersion, deviceType);
        addDtStamp(appDataElement, tssEvent);
        addEndTime(appDataElement, tssEvent, activeSyncVersion);
        // Not set for a non-recurring meeting on the organizer's own device
        boolean addMeetingOrganizerAddress =
                !isChair || !isMeeting || (tssEvent.getExceptionCount() > 0);
        addLocation(appDataElement, tssEvent, activeSyncVersion, addMeetingOrganizerAddress);
        // The last flag is true for non-recurring events or when best-fit parent handling is
        // enabled.
        addMeetingStatus(appDataElement, isChair, isMeeting, tssEvent.getStatus(),  Gatekeeper.CALENDAR_BEST_FIT_PARENT.isFeatureEnabled() || 0 == tssEvent.getRecurringCount());
        addResponseRequested(appDataElement, syncUser, isMeeting, deviceType);
        addBusyStatus(appDataElement, tssEvent, isMeeting);
        addOrganizer(appDataElement, tssEvent);
        addSensitivity(appDataElement, tssEvent);
        addStartTime(appDataElement, tssEvent, activeSyncVersion);
        
        // Add in the VALARM from the TSSEvent to the alarm fields required by active sync
        addReminder(appDataElement, tssEvent, activeSyncVersion);

        addSubject(appDataElement, tssEvent);
        addResponseType(appDataElement, tssEvent, syncUser);

        // In protocol version 16.0 and higher, all-day events don't have
        // timezone elements
        if ((!tssEvent.isAllDay() || 160 > activeSyncVersion)) {
            addTimezone(appDataElement, tssEvent);
        }

        addUid(appDataElement, tssEvent, deviceType, realUNID);

        // Disable counter unless the counter support setting is 1 or 2
        if (Configuration.NTS_CALENDAR_COUNTER_SUPPORT.getInt() != 1 
                && Configuration.NTS_CALENDAR_COUNTER_SUPPORT.getInt() != 2) {
            addDisableCounter(appDataElement, deviceType, isMeeting, isChair);
        }

        addAttachments(appDataElement, tssEvent, activeSyncVersion, deviceType);
        addAttendees(appDataElement, tssEvent, syncUser, deviceType);
        addCategories(appDataElement, tssEvent);
        addRecurrence(appDataElement, tssEvent, deviceType, activeSyncVersion);
        addExceptions(appDataElement, tssEvent, activeSyncVersion, isMeeting, deviceType, isChair);

        return id;
    }
}

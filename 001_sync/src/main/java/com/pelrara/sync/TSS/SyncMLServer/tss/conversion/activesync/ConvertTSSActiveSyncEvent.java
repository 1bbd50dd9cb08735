package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.util.SessionInfo;

import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * class that converts between TSS and ActiveSync calendar events.
 */
public final class ConvertTSSActiveSyncEvent {

    private ConvertTSSActiveSyncEvent() {
    }

    /**
     * Returns whatever id the converter reports for the command it wrote into changes.
     */
    public static String toActiveSyncEvent(UpdateEvent event, Element changes, int aver, DeviceType deviceType) {
        TSSEvent2ActiveSyncEventConverter converter = new TSSEvent2ActiveSyncEventConverter(event, changes, aver, deviceType);
        String id = converter.convert();
        return id;
    }

    /**
     * Converts a TSS calendar delete to an active sync command
     * @param dltEvt TSS calendar delete action
     * @param changes the active sync SyncML object
     * @return the string representing the record that was worked on
     */
    public static String toActiveSyncDeleteEvent(ActionDeleteRecord dltEvt, Element changes) {

        Element elDelete;
        if (dltEvt.isDeletedByDeviceFilter()) {
            elDelete = ActiveSyncDTD.DTD.makeSubelement(changes, "SoftDelete", "AirSync:");
        } else {
            elDelete = ActiveSyncDTD.DTD.makeSubelement(changes, "Delete", "AirSync:");
        }

        // Strips a leading 'X' from the record id as in the contact delete, so "X42" is sent as
        // "42"; an empty id would throw at charAt(0).
        String id = dltEvt.getDeviceRecordID().getValue();
        if (id != null && id.charAt(0) == 'X') {
            id = id.substring(1);
        }
        ActiveSyncDTD.DTD.makeSubelement(elDelete, "ServerId", "AirSync:", id);
        return id;
    }

    /**
     * Converts an ActiveSync calendar event to a TSS calendar action
     * @param node the active sync SyncML object
     * @param userPrefTimeZone the time zone of the user
     * @param aver the protocol version the communication was conducted with
     * @return created action, null if unable to convert
     */
    public static UpdateEvent fromActiveSyncEvent(Node node, TimeZone userPrefTimeZone, DeviceType deviceType,
            int aver, boolean isSaveDeviceTZInProfile, SessionInfo sess) {
        // isSaveDeviceTZInProfile goes to convert rather than the constructor; the result may be
        // null when the node cannot be converted.
        ActiveSyncEvent2TSSEventConverter converter = new ActiveSyncEvent2TSSEventConverter(node, userPrefTimeZone, deviceType, aver, sess);
        UpdateEvent updateEvent = converter.convert(isSaveDeviceTZInProfile);
        return updateEvent;

    }

}

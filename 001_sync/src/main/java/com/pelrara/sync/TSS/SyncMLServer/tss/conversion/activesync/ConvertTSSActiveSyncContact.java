/*
 * Converts contacts in both directions between the server's update actions and ActiveSync XML, and
 * also writes delete commands. Outbound, toActiveSyncContact adds an Add or Change command under
 * the caller's changes element. It then passes each field of the action to an ActionToASContact
 * converter, which writes into that command's ApplicationData. toActiveSyncDeleteContact adds a
 * Delete or SoftDelete command instead. Inbound, fromActiveSyncContact finds the ServerId or
 * ClientId and the ApplicationData in a node and feeds each child to an ASContactToAction
 * converter. Both converters get one of three static field-name maps, which getCTCap picks by
 * device type.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for contact conversions
 */
public final class ConvertTSSActiveSyncContact {

    /**
     * Field-name maps passed to the converters as their capability set, one per device family;
     * they are filled once in the static initializer below.
     */
    private final static Map<String, String> CTCAP_Apple;
    private final static Map<String, String> CTCAP_Windows;
    private final static Map<String, String> CTCAP_Outlook;

    static {
        // Class initialization finishes before any static method runs, so the maps are always
        // fully populated before getCTCap can return one.
        CTCAP_Apple = new HashMap<>();
        CTCAP_Windows = new HashMap<>();
        CTCAP_Outlook = new HashMap<>();

        // The three maps share these 53 names in the same order; the Windows map adds Children and
        // Child, and the Outlook map adds Categories.
        CTCAP_Apple.put("Anniversary", "");
        CTCAP_Apple.put("Birthday", "");
        CTCAP_Apple.put("Body", "");
        CTCAP_Apple.put("WebPage", "");
        CTCAP_Apple.put("BusinessCountry", "");
        CTCAP_Apple.put("Department", "");
        CTCAP_Apple.put("Email1Address", "");
        CTCAP_Apple.put("Email2Address", "");
        CTCAP_Apple.put("Email3Address", "");
        CTCAP_Apple.put("BusinessFaxNumber", "");
        CTCAP_Apple.put("FileAs", "");
        CTCAP_Apple.put("FirstName", "");
        CTCAP_Apple.put("HomeCity", "");
        CTCAP_Apple.put("HomeCountry", "");
        CTCAP_Apple.put("HomeFaxNumber", "");
        CTCAP_Apple.put("HomePhoneNumber", "");
        CTCAP_Apple.put("Home2PhoneNumber", "");
        CTCAP_Apple.put("HomePostalCode", "");
        CTCAP_Apple.put("HomeState", "");
        CTCAP_Apple.put("HomeStreet", "");
        CTCAP_Apple.put("BusinessCity", "");
        CTCAP_Apple.put("MiddleName", "");
        CTCAP_Apple.put("MobilePhoneNumber", "");
        CTCAP_Apple.put("Suffix", "");
        CTCAP_Apple.put("CompanyName", "");
        CTCAP_Apple.put("OtherCity", "");
        CTCAP_Apple.put("OtherCountry", "");
        CTCAP_Apple.put("CarPhoneNumber", "");
        CTCAP_Apple.put("OtherPostalCode", "");
        CTCAP_Apple.put("OtherState", "");
        CTCAP_Apple.put("OtherStreet", "");
        CTCAP_Apple.put("PagerNumber", "");
        CTCAP_Apple.put("Picture", "");
        CTCAP_Apple.put("Title", "");
        CTCAP_Apple.put("BusinessPostalCode", "");
        CTCAP_Apple.put("AssistantName", "");
        CTCAP_Apple.put("AssistnamePhoneNumber", "");
        CTCAP_Apple.put("LastName", "");
        CTCAP_Apple.put("Spouse", "");
        CTCAP_Apple.put("BusinessState", "");
        CTCAP_Apple.put("BusinessStreet", "");
        CTCAP_Apple.put("BusinessPhoneNumber", "");
        CTCAP_Apple.put("Business2PhoneNumber", "");
        CTCAP_Apple.put("JobTitle", "");
        CTCAP_Apple.put("YomiFirstName", "");
        CTCAP_Apple.put("YomiLastName", "");
        CTCAP_Apple.put("RadioPhoneNumber", "");
        CTCAP_Apple.put("IMAddress", "");
        CTCAP_Apple.put("IMAddress2", "");
        CTCAP_Apple.put("IMAddress3", "");
        CTCAP_Apple.put("ManagerName", "");
        CTCAP_Apple.put("CompanyMainPhone", "");
        CTCAP_Apple.put("NickName", "");

        CTCAP_Windows.put("Anniversary", "");
        CTCAP_Windows.put("Birthday", "");
        CTCAP_Windows.put("Body", "");
        CTCAP_Windows.put("WebPage", "");
        CTCAP_Windows.put("BusinessCountry", "");
        CTCAP_Windows.put("Department", "");
        CTCAP_Windows.put("Email1Address", "");
        CTCAP_Windows.put("Email2Address", "");
        CTCAP_Windows.put("Email3Address", "");
        CTCAP_Windows.put("BusinessFaxNumber", "");
        CTCAP_Windows.put("FileAs", "");
        CTCAP_Windows.put("FirstName", "");
        CTCAP_Windows.put("HomeCity", "");
        CTCAP_Windows.put("HomeCountry", "");
        CTCAP_Windows.put("HomeFaxNumber", "");
        CTCAP_Windows.put("HomePhoneNumber", "");
        CTCAP_Windows.put("Home2PhoneNumber", "");
        CTCAP_Windows.put("HomePostalCode", "");
        CTCAP_Windows.put("HomeState", "");
        CTCAP_Windows.put("HomeStreet", "");
        CTCAP_Windows.put("BusinessCity", "");
        CTCAP_Windows.put("MiddleName", "");
        CTCAP_Windows.put("MobilePhoneNumber", "");
        CTCAP_Windows.put("Suffix", "");
        CTCAP_Windows.put("CompanyName", "");
        CTCAP_Windows.put("OtherCity", "");
        CTCAP_Windows.put("OtherCountry", "");
        CTCAP_Windows.put("CarPhoneNumber", "");
        CTCAP_Windows.put("OtherPostalCode", "");
        CTCAP_Windows.put("OtherState", "");
        CTCAP_Windows.put("OtherStreet", "");
        CTCAP_Windows.put("PagerNumber", "");
        CTCAP_Windows.put("Picture", "");
        CTCAP_Windows.put("Title", "");
        CTCAP_Windows.put("BusinessPostalCode", "");
        CTCAP_Windows.put("AssistantName", "");
        CTCAP_Windows.put("AssistnamePhoneNumber", "");
        CTCAP_Windows.put("LastName", "");
        CTCAP_Windows.put("Spouse", "");
        CTCAP_Windows.put("BusinessState", "");
        CTCAP_Windows.put("BusinessStreet", "");
        CTCAP_Windows.put("BusinessPhoneNumber", "");
        CTCAP_Windows.put("Business2PhoneNumber", "");
        CTCAP_Windows.put("JobTitle", "");
        CTCAP_Windows.put("YomiFirstName", "");
        CTCAP_Windows.put("YomiLastName", "");
        CTCAP_Windows.put("RadioPhoneNumber", "");
        CTCAP_Windows.put("IMAddress", "");
        CTCAP_Windows.put("IMAddress2", "");
        CTCAP_Windows.put("IMAddress3", "");
        CTCAP_Windows.put("ManagerName", "");
        CTCAP_Windows.put("CompanyMainPhone", "");
        CTCAP_Windows.put("NickName", "");
        CTCAP_Windows.put("Children", "");
        CTCAP_Windows.put("Child", "");

        CTCAP_Outlook.put("Anniversary", "");
        CTCAP_Outlook.put("Birthday", "");
        CTCAP_Outlook.put("Body", "");
        CTCAP_Outlook.put("WebPage", "");
        CTCAP_Outlook.put("BusinessCountry", "");
        CTCAP_Outlook.put("Department", "");
        CTCAP_Outlook.put("Email1Address", "");
        CTCAP_Outlook.put("Email2Address", "");
        CTCAP_Outlook.put("Email3Address", "");
        CTCAP_Outlook.put("BusinessFaxNumber", "");
        CTCAP_Outlook.put("FileAs", "");
        CTCAP_Outlook.put("FirstName", "");
        CTCAP_Outlook.put("HomeCity", "");
        CTCAP_Outlook.put("HomeCountry", "");
        CTCAP_Outlook.put("HomeFaxNumber", "");
        CTCAP_Outlook.put("HomePhoneNumber", "");
        CTCAP_Outlook.put("Home2PhoneNumber", "");
        CTCAP_Outlook.put("HomePostalCode", "");
        CTCAP_Outlook.put("HomeState", "");
        CTCAP_Outlook.put("HomeStreet", "");
        CTCAP_Outlook.put("BusinessCity", "");
        CTCAP_Outlook.put("MiddleName", "");
        CTCAP_Outlook.put("MobilePhoneNumber", "");
        CTCAP_Outlook.put("Suffix", "");
        CTCAP_Outlook.put("CompanyName", "");
        CTCAP_Outlook.put("OtherCity", "");
        CTCAP_Outlook.put("OtherCountry", "");
        CTCAP_Outlook.put("CarPhoneNumber", "");
        CTCAP_Outlook.put("OtherPostalCode", "");
        CTCAP_Outlook.put("OtherState", "");
        CTCAP_Outlook.put("OtherStreet", "");
        CTCAP_Outlook.put("PagerNumber", "");
        CTCAP_Outlook.put("Picture", "");
        CTCAP_Outlook.put("Title", "");
        CTCAP_Outlook.put("BusinessPostalCode", "");
        CTCAP_Outlook.put("AssistantName", "");
        CTCAP_Outlook.put("AssistnamePhoneNumber", "");
        CTCAP_Outlook.put("LastName", "");
        CTCAP_Outlook.put("Spouse", "");
        CTCAP_Outlook.put("BusinessState", "");
        CTCAP_Outlook.put("BusinessStreet", "");
        CTCAP_Outlook.put("BusinessPhoneNumber", "");
        CTCAP_Outlook.put("Business2PhoneNumber", "");
        CTCAP_Outlook.put("JobTitle", "");
        CTCAP_Outlook.put("YomiFirstName", "");
        CTCAP_Outlook.put("YomiLastName", "");
        CTCAP_Outlook.put("RadioPhoneNumber", "");
        CTCAP_Outlook.put("IMAddress", "");
        CTCAP_Outlook.put("IMAddress2", "");
        CTCAP_Outlook.put("IMAddress3", "");
        CTCAP_Outlook.put("ManagerName", "");
        CTCAP_Outlook.put("CompanyMainPhone", "");
        CTCAP_Outlook.put("NickName", "");
        CTCAP_Outlook.put("Categories", "");
    }

    /**
     * A private constructor keeps the class from being instantiated; all of its behaviour is in
     * static methods.
     */
    private ConvertTSSActiveSyncContact() {
    }

    /**
     * Appends one Add or Change command for the contact to changes and returns the device record
     * id. It returns null, with no command left behind, when the action type is unsupported, no
     * field converts, or an error occurs.
     */
    public static String toActiveSyncContact(UpdateContact conPtr, Element changes, int aver, DeviceType devType) {

        // Starts as null so the catch block can tell whether a command element was already
        // attached and must be removed.
        Element elAdd = null;

        // Read before the try so that the error log in the catch can name the record.
        String recordid = conPtr.getDeviceRecordID().getValue();
        String cmdType;
        // Counts fields the converter reports as processed; a count of zero means the command is
        // discarded.
        int processedCount = 0;

        try {
            // Only insert and update actions map to commands. Any other type is logged and returns
            // null before anything is added to changes.
            switch (conPtr.getActionType()) {
                case ActionConstants.ACTION_INSERT_RECORD:
                    cmdType = "Add";
                    break;
                case ActionConstants.ACTION_UPDATE_RECORD:
                    cmdType = "Change";
                    break;
                default:
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror(
                            "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "ConvertTSSActiveSyncContact", "toActiveSyncContact",
                            252, 0, "Invalid action type {"
                            + conPtr.getActionType() + ")");
                    }
                    return null;
            }

            // Builds the command, its ServerId and an empty ApplicationData in that order, so the
            // converter created next can write field elements into ApplicationData.
            elAdd = ActiveSyncDTD.DTD.makeSubelement(changes, cmdType, "AirSync:");
            ActiveSyncDTD.DTD.makeSubelement(elAdd, "ServerId", "AirSync:", recordid);
            Element elActionData = ActiveSyncDTD.DTD.makeSubelement(elAdd, "ApplicationData", "AirSync:");

            // The converter is bound to this action, the ApplicationData element, the device's
            // capability map, the protocol version and the device type.
            ActionToASContact contactConverter = ActionToASContact.newInstance(conPtr, elActionData,
                getCTCap(devType), aver, devType);

            // action object columns: 0 = name, 1 = value, 5 = charset, 6 = encoding
            Iterator<Object> names = conPtr.getActionObject().getColumn(0).iterator();
            // The columns are walked in parallel by position, and the names column drives the
            // loop. values.next() is called without a check, so a shorter value column throws, and
            // the outer catch then removes the command.
            Iterator<Object> values = conPtr.getActionObject().getColumn(1).iterator();
            Iterator<Object> charsets = conPtr.getActionObject().getColumn(5)
                .iterator();
            Iterator<Object> encodings = conPtr.getActionObject().getColumn(6)
                .iterator();

            while (names.hasNext()) {
                RawValue field = (RawValue) names.next();
                RawValue value = (RawValue) values.next();
                String charset = null;
                String encoding = null;
                int id;
                String strfield = null;
                // The charset and encoding columns are checked with hasNext. A missing or null
                // entry leaves that field's charset or encoding as null.
                if (charsets.hasNext()) {
                    RawValue raw = (RawValue) charsets.next();
                    if (raw != null) {
                        charset = raw.toString();
                    }
                }
                if (encodings.hasNext()) {
                    RawValue raw = (RawValue) encodings.next();
                    if (raw != null) {
                        encoding = raw.toString();
                    }
                }
                // Integer names are used directly as field ids, while string names go through
                // oldToNewFieldID. A result of 0 means there is no mapping, and that field is only
                // logged at finest level and skipped.
                if (field.isInteger()) {
                    id = field.toInt();
                } else {
                    strfield = field.toString();
                    id = ActionConversion.oldToNewFieldID(strfield);
                }
                if (id != 0) {
                    // An exception from one field is logged as a warning, and the loop moves on to
                    // the next field without counting it.
                    try {
                        boolean processed = contactConverter.process(id, value, charset, encoding);
                        if (processed) {
                            processedCount++;
                        }
                    } catch (Exception nerr) {
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning(
                                "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                                "ConvertTSSActiveSyncContact", "toActiveSyncContact",
                                321, 0,
                                "Unable to process contact key(" + id + ") "
                                + "with value(" + value.toString() + ")");
                        }
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest(
                            "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "ConvertTSSActiveSyncContact", "toActiveSyncContact",
                            326, 0, "Unable to convert id " + field + " to an integer");
                    }
                }
            }

            // For example, if three fields are all skipped or fail, the empty command is removed
            // and null is returned. If one succeeds, the command stays and recordid is returned.
            if (processedCount == 0) {
                changes.removeChild(elAdd);
                return null;
            }

        } catch (Exception err) {
            // Detaches a partly built command so changes is left as it was before the call.
            if (null != elAdd) {
                changes.removeChild(elAdd);
            }
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror(
                    "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "ConvertTSSActiveSyncContact", "toActiveSyncContact",
                    345, 0, "Error converting contact(" + recordid + ")", err);
            }
            return null;
        }

        return recordid;
    }

    /**
     * Appends a delete command for the record to changes and returns the ServerId it wrote.
     */
    public static String toActiveSyncDeleteContact(ActionDeleteRecord conPtr, Element changes) {

        Element elDelete;
        // Records removed by the device filter get SoftDelete; any other delete gets a plain
        // Delete.
        if (conPtr.isDeletedByDeviceFilter()) {
            elDelete = ActiveSyncDTD.DTD.makeSubelement(changes, "SoftDelete", "AirSync:");
        } else {
            elDelete = ActiveSyncDTD.DTD.makeSubelement(changes, "Delete", "AirSync:");
        }

        String id = conPtr.getDeviceRecordID().getValue();
        // A leading X is dropped before the id is written, so "X42" becomes ServerId "42", and
        // that stripped value is also the return value.
        if (id != null && id.charAt(0) == 'X') {
            id = id.substring(1);
        }
        ActiveSyncDTD.DTD.makeSubelement(elDelete, "ServerId", "AirSync:", id);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting(
                "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                "ConvertTSSActiveSyncContact", "toActiveSyncDeleteContact",
                380, 0, id);
        }
        return id;
    }

    /**
     * Builds an UpdateContact from an ActiveSync item node. It returns null when the node lacks an
     * id element or ApplicationData.
     */
    public static UpdateContact fromActiveSyncContact(Node node, DeviceType device) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering(
                "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                "ConvertTSSActiveSyncContact", "fromActiveSyncContact",
                393, 0, node.getNodeName());
        }
        Node serverId = null;
        Node appl = null;
        boolean hasClientid = false;

        // ServerId and ClientId both fill serverId, so the one that comes later among the children
        // wins. Once a ClientId has been seen, hasClientid stays true even if a ServerId follows
        // it.
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {

            Node item = node.getChildNodes().item(i);
            if ("ServerId".equals(item.getNodeName())) {
                serverId = item;
            } else if ("ClientId".equals(item.getNodeName())) {
                serverId = item;
                hasClientid = true;
            } else if ("ApplicationData".equals(item.getNodeName())) {
                appl = item;
            }
        }

        // Without both an id element and ApplicationData children there is nothing to convert, so
        // the node is logged at finest level and rejected.
        if (null == serverId || null == appl || null == appl.getChildNodes()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "ConvertTSSActiveSyncContact", "fromActiveSyncContact",
                    420, 0, "Invalid EAS", "serverId/clientId="
                    + serverId, "applicationData=" + appl);
            }
            return null;
        }

        // The text of whichever id element was kept becomes the contact's DeviceRecordID, whether
        // it came from a ServerId or a ClientId.
        String serverIdStr = serverId.getTextContent();

        TSSDate recordModTime = new TSSDate();

        UpdateContact contact = new UpdateContact(new DeviceRecordID(serverIdStr),
            recordModTime, "Unfiled");

        // a ClientId means the device created the record, so it is an add
        if (hasClientid) {
            contact.getActionObject().setActionType(ActionConstants.ACTION_INSERT_RECORD);
        }

        // The converter writes into the contact and uses the same device-specific capability map
        // as the outbound direction.
        ASContactToAction contactConverter = ASContactToAction.newInstance(contact, getCTCap(device), device);
        NodeList childNodes = appl.getChildNodes();
        for (int x = 0; x < childNodes.getLength(); x++) {
            Node item = childNodes.item(x);
            // Each ApplicationData child is converted on its own. A failing child is logged with
            // its node name and skipped, so the remaining fields still reach the contact.
            try {
                contactConverter.process(item);
            } catch (Exception nerr) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning(
                        "com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "ConvertTSSActiveSyncContact", "fromActiveSyncContact", 449, 0,
                        "Unable to process contact node " + item.getNodeName(), nerr);
                }
            }
        }
        // Runs once, after every child has been passed to the converter, so it acts on the full
        // set of nodes this item supplied.
        contactConverter.clearMissingNodes();
        return contact;
    }

    /**
     * A null device falls back to the Apple map. Windows is tested before Outlook, so a device
     * that reports both gets the Windows map, and every other device gets the Apple map.
     */
    private static Map<String, String> getCTCap(DeviceType devType) {
        if (null == devType) {
            return CTCAP_Apple;
        } else if (devType.isWindowsActiveSyncDevice()) {
            return CTCAP_Windows;
        } else if (devType.isOutlookDevice()) {
            return CTCAP_Outlook;
        } else {
            return CTCAP_Apple;
        }
    }
}

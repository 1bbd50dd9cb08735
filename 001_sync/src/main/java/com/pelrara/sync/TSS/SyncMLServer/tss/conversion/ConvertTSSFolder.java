/*
 * Converts folder records between the OMA DS folder XML form, whose MIME type is held in
 * MIME_TYPE, and UpdateFolder action objects. Inbound, fromOmaDSFolder has FolderDTD.unparse read
 * the XML into a name-to-text map. It then requires a name, resolves a modification time and a
 * role, and builds the UpdateFolder. Outbound, toOmaDSFolder reads the name, modification time and
 * type from an ActionObject and has FolderDTD.parse produce the XML. Both directions return null
 * rather than throwing when the folder name is null or empty.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateFolder;
import com.pelrara.sync.TSS.SyncMLServer.imc.Property;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.FolderDTD;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.logging.XLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class ConvertTSSFolder {

    public static final String MIME_TYPE =
            "application/vnd.omads-folder+xml";

    /**
     * The class is not instantiated because it offers only static methods.
     */
    private ConvertTSSFolder() {
    }

    public static UpdateFolder fromOmaDSFolder(
        String folderData,
        DeviceRecordID devRecID,
        TSSDate recModTime,
        String dbURI,
        Boolean selected) throws  UnsupportedEncodingException {

        // Encodes the text as UTF-8 bytes and delegates to the byte overload, so a null folderData
        // fails here with a NullPointerException.
        return fromOmaDSFolder(folderData.getBytes("UTF-8"), devRecID,
            recModTime, dbURI, selected);
    }

    public static UpdateFolder fromOmaDSFolder(
        byte[] folderDataObj, DeviceRecordID devRecID, TSSDate recordModTime,
        String dbURI, Boolean selected) {

        if (XLog.isLoggable(XLog.FINEST)) {            
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSFolder", "fromOmaDSFolder", 47, 0,
                    new Object[]{folderDataObj});
        }

        Map<String, String> folderDataMap = new HashMap<String, String>();
        // A failed unparse ends the conversion with null. The map is read only after it has been
        // filled.
        if (FolderDTD.unparse(folderDataMap, folderDataObj) == false) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                    "ConvertTSSFolder", "fromOmaDSFolder", 51, 0);
            }
            return null;
        }

        String foldername = folderDataMap.get("name");
           if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                   "ConvertTSSFolder", "fromOmaDSFolder", 58, 0,
                   "folderName = " + foldername);
           }

        // A null or empty name rejects the whole record with null, even when the other elements
        // parsed.
        if (foldername == null || foldername.isEmpty()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting(
                    "com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                    "ConvertTSSFolder", "fromOmaDSFolder", 63, 0,
                    "foldername is incomplete, rejecting it.");
            }
            return null;
        }

        String strValue = "";
        TSSDate folderModTime = null;
        // The fallback only applies when there is no modified element, because a parsed value
        // always yields a non-null TSSDate. Without that element, recordModTime is used, or a
        // default-constructed TSSDate if recordModTime is null as well.
        strValue = folderDataMap.get("modified");
        if (strValue != null) {
            folderModTime = new TSSDate(Property.Dates.getDateValue(strValue));
        }
        if (folderModTime == null) {
            folderModTime = recordModTime != null ? recordModTime : new TSSDate();
        }

        String type = "Custom";
        String value = folderDataMap.get("role");

        if (value != null) {
            // unknown roles are passed through unchanged
            type = value;
            // Known roles match case-insensitively and are rewritten in canonical case, so "INBOX"
            // becomes "Inbox".
            if ("Inbox".equalsIgnoreCase(value)) {
                type = "Inbox";
            } else if ("Outbox".equalsIgnoreCase(value)) {
                type = "Outbox";
            } else if ("Sent".equalsIgnoreCase(value)) {
                type = "Sent";
            } else if ("Drafts".equalsIgnoreCase(value)) {
                type = "Drafts";
            } else if ("Trash".equalsIgnoreCase(value)) {
                type = "Trash";
            }
        } else { // set it to custom cos we have no info
            type = "Custom";
        }

        UpdateFolder folderActionObj = new UpdateFolder(devRecID,
                    folderModTime, dbURI, foldername, type);

        // Selection is stored as a raw "!Folder_Selected" field of 3 when true and 0 when false. A
        // null selected adds no field at all.
        if (selected != null) {
            folderActionObj.addFieldPair("!Folder_Selected",
                new RawValue(selected.booleanValue() ?
                    Integer.toString(3) :
                        Integer.toString(0)));
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSFolder", "fromOmaDSFolder", 123, 0,
                "FolderActionObject=" + folderActionObj.getActionObject().toString1());
        }

        return folderActionObj;
    }

    public static String toOmaDSFolder(ActionObject data, Map ctCap) {
        /**
         * format of a Folder Data object
         * <folder>
         *  <name></name>
         *  <modified>19960413T153000Z</modified>
         *  <role>Inbox</role>
         * </folder>
         */

        UpdateFolder folderUSObj = new UpdateFolder(data);
        String foldername = folderUSObj.getFolder();
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSFolder", "toOmaDSFolder", 131, 0,
                    "folderName from ActionObj = " + foldername);
        }

        /**
         * The role is taken from the folder type field and defaults to
         * "Custom". Well-known folder names are normalized below.
         */
        TSSDate devDate = folderUSObj.getModTime();
        String strDate = Property.Dates.formatDateTime(devDate.getDate());
        String type = "Custom";
        // The type comes from field -303 when it is present, otherwise it stays "Custom".
        RawValue typeValue = folderUSObj.findFieldValue(-303);
        if (typeValue != null) {
            type = typeValue.toString();;
        }

        // Only these four names are rewritten. For example, "sent items" becomes "Sent", while
        // "trash" keeps its spelling.
        if ("Inbox".equalsIgnoreCase(foldername)) {
            foldername = "Inbox";
        } else if ("Drafts".equalsIgnoreCase(foldername)) {
            foldername = "Drafts";
        } else if ("Sent Items".equalsIgnoreCase(foldername)) {
            foldername = "Sent";
        } else if ("Outbox".equalsIgnoreCase(foldername)) {
            foldername = "Outbox";
        }

        // equalsIgnoreCase above returns false for a null name, so this null check can safely
        // follow the normalization.
        if (foldername == null || foldername.length() == 0) {
            return null;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                "ConvertTSSFolder", "toOmaDSFolder", 163, 0,
                    "folderName in Folder Data Obj = " + foldername);
        }

        // ctCap is passed straight through to FolderDTD.parse, together with the formatted date
        // and the type.
        return FolderDTD.parse(foldername, strDate, type, ctCap);
    }
}

/*
 * Converts between TSS email records and OMA DS email XML. Inbound, EmailDTD splits the XML into a
 * map, whose "emailitem" RFC 822 text and "read" flag go to ConvertTSSMime.fromRFC822. Outbound,
 * the record's read state and read-change-only field decide whether the XML carries the full
 * message from ConvertTSSMime.toRFC822 or only the read flag.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss.conversion;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.EmailDTD;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.MessagingException;

/**
 * Utility that translates TSS email objects to OMA DS email objects and vice versa.
 */
public final class ConvertTSSOMAEmail {

    /**
     * MIME type for OMA DS email objects.
     */
    public static final String MIMETYPE
            = "application/vnd.omads-email+xml";

    /**
     * Empty constructor, can't instantiate.
     */
    private ConvertTSSOMAEmail() {
    }

    public static UpdateEMail fromOMAEmail(String emailDataObj,
            DeviceRecordID devRecID, TSSDate recordModTime, String folder,
            Map ctcap, DeviceType deviceType)
    throws UnsupportedEncodingException, MessagingException, IOException {
        // Encodes the text as UTF-8 and delegates to the byte-array overload.
        return fromOMAEmail(emailDataObj.getBytes("UTF-8"),
                devRecID, recordModTime, folder, ctcap, deviceType);
    }

    public static UpdateEMail fromOMAEmail(byte[] emailDataObj,
            DeviceRecordID devRecID, TSSDate recordModTime, String folder,
            Map ctcap, DeviceType deviceType)
    throws MessagingException, IOException {
        Map emailDataMap = new HashMap();
        EmailDTD.unparse(emailDataMap, emailDataObj);
        // An empty map gives a null result, so callers must handle null. The casts below expect a
        // String item and a Boolean flag.
        if (!emailDataMap.isEmpty()) {
            // Get emailitem
            String emailItem
                    = (String) emailDataMap.get("emailitem");
            // Get read/unread flag
            Boolean readUnreadFlag
                    = (Boolean) emailDataMap.get("read");
            return ConvertTSSMime.fromRFC822(emailItem, devRecID, recordModTime,
                                      folder, ctcap, deviceType,
                                      readUnreadFlag,
                                      null, null, null);
        }
        return null;
    }

    public static String toOMAEmail(ActionObject ao, Map ctcap,
            DeviceType deviceType, String characterSet, TimeZone prefTimezone)
    throws MessagingException, IOException {
        UpdateEMail email = new UpdateEMail(ao);

        boolean readChangeOnly = false;
        boolean read = false;
        RawValue raw;

        // Check if we are to change read flag only.
        raw = email.findFieldValue(-268);
        if (raw != null) {
            if (raw.isNumeric()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                      "ConvertTSSOMAEmail",
                      "toOMAEmail", 79, 0,
                      "unread change only = " + raw.toBoolean());
                }
                readChangeOnly = raw.toBoolean();
            }
        }


        // Determine if read or unread
        raw = email.findFieldValue(-247);
        // A numeric value is read through toBoolean. Any other text counts as read unless it is
        // exactly "0".
        if (raw != null) {
            if (raw.isNumeric()) {
                read = raw.toBoolean();
            } else {
                read = !raw.toString().equals("0");
            }
        } else {
            // Without a read field, the email is sent as unread and in full.
            read = false;
            readChangeOnly = false;
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion",
                  "ConvertTSSOMAEmail", "toOMAEmail", 94, 0,
                  "Defaulting to unread, read flag was not available in " +
                  "ActionObject recordID=" + ao.getRecordID());
            }
        }

        // This action type always carries the full email
        if (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
            readChangeOnly = false;
        }

        if (!readChangeOnly) {
            return EmailDTD.parse(ConvertTSSMime.toRFC822(ao, ctcap, deviceType,
                                                           characterSet,
                                                           prefTimezone),
                                   read);
        } else {
            // A null email item makes the XML carry only the read flag.
            return EmailDTD.parse(null, read);
        }
    }
}

package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class encapsulates the status of a command in SyncML.  Most of the
 * fields are optional.
 */
public class SyncStatus implements Serializable {

    private static final long serialVersionUID = 7611651133226902392L;

    /**
     * The message reference for which this is a status report.
     */
    public String msgRef;

    /**
     * The command reference for which this is a status report.  This is
     * "0" for the status of the SyncHdr.
     */
    public String cmdRef;

    /**
     * The command for which this is a status report.
     */
    public String cmd;

    /**
     * An optional list of target references for which this is a status
     * report.
     */
    public String targetRefs[];

    /**
     * An optional list of source references for which this is a status
     * report.
     */
    public String sourceRefs[];

    /**
     * The status code for this command.  This value is taken from the
     * <code>SyncStatus</code> constants, and is described in the SyncML
     * specification.
     */
    public String statusCode;

    /**
     * Optional credentials.
     */
    public SyncAuth cred;

    /**
     * An optional challenge.
     */
    public SyncAuth chal;

    /**
     * Items to include with the status.  This is used for some commands that
     * return a status code and some additional information.  There is no
     * guarantee this is non-null.
     */
    public SyncItem items[];

    /**
     * The command reference for the status response to the SyncHdr.
     */
    public static final String SYNCHDR_CMDREF = "0";

    /**
     * The command is in the process of being completed.
     */
    public static final String IN_PROGRESS = "101";

    /**
     * The command has been performed successfully without error.
     */
    public static final String OK = "200";

    /**
     * The Put command has been performed and an item has been inserted into a
     * list.  This may be omitted if a 200 would be returned instead.
     */
    public static final String ITEM_ADDED = "201";

    /**
     * The command was successfully queued for processing.
     */
    public static final String ACCEPTED_FOR_PROCESSING = "202";

    /**
     * The command has been performed, but has made non-authoritative changes to
     * data on the target device.
     */
    public static final String NONAUTHORITATIVE = "203";

    /**
     * The command has been processed, and there is no content to return as a
     * result of the command.
     */
    public static final String NO_CONTENT = "204";

    /**
     * The command has been processed, and the client should reset all views of
     * the data locally.
     */
    public static final String RESET_CONTENT = "205";

    /**
     * Only a portion of the item was received.
     */
    public static final String PARTIAL_CONTENT = "206";

    /**
     * The client specified conflict resolution was performed using the
     * suggested merge command processing semantics.
     */
    public static final String CONFLICT_RESOLVED_WITH_MERGE = "207";

    /**
     * The client specified conflict resolution rule for resolving the conflict
     * caused the server to accept the client update.
     */
    public static final String CONFLICT_RESOLVED_WITH_CLIENT = "208";

    /**
     * The client specified conflict resolution rule for resolving the conflict
     * caused the server to accept the client update by duplication the data.
     */
    public static final String CONFLICT_RESOLVED_WITH_DUPLICATE = "209";

    /**
     * The delete command processing has deleted the data, but without achieving
     * the level of compliance to the Delete Archive or Delete Sotf if supported
     * by the server and requested by the client, as a best effort on these type
     * of delete operations.
     */
    public static final String DELETE_WITHOUT_ARCHIVE = "210";

    /**
     * The delete command processing has not deleted the data. Examples for this
     * include protected data.
     */
    public static final String ITEM_NOT_DELETED = "211";

    /**
     * The authenticated command has been accepted for processing.
     */
    public static final String AUTHENTICATION_ACCEPTED = "212";

    /**
     * The chunked item has been accepted and buffered. This is independent of
     * whether the item may be returned with the end of data indication.
     */
    public static final String CHUNKED_ITEM_ACCEPTED_AND_BUFFERED = "213";

    /**
     * Command cancelled and the operation was completed.
     */
    public static final String OPERATION_CANCELLED_COMPLETE = "214";

    /**
     * The command has not been executed because no items have been changed or
     * added.
     */
    public static final String COMMAND_NOT_EXECUTED = "215";

    /**
     * The command has been rolled back due to an unrelated Atomic failure.
     */
    public static final String ROLLED_BACK_BY_FAILED_ATOMIC = "216";

    /**
     * A choice of results was returned, and the device should use extra means
     * to select the desired choice.
     */
    public static final String MULTIPLE_CHOICES = "300";

    /**
     * Some data on the client is out of date.
     */
    public static final String MOVED_PERMANENTLY = "301";

    /**
     * Some data was found at a temporary location.
     */
    public static final String FOUND = "302";

    /**
     * Some data was found at a different alias, and should be brought here.
     */
    public static final String SEE_OTHER = "303";

    /**
     * The client has up-to-date versions of the data listed, and so no
     * retransmission occurred.
     */
    public static final String NOT_MODIFIED = "304";

    /**
     * The data was not in the server's collection, but another server should
     * have the data.
     */
    public static final String USE_PROXY = "305";

    /**
     * The specified command cannot be understood by the server.
     */
    public static final String BAD_REQUEST = "400";

    /**
     * The devID and credentials specified are not authorized to access the
     * server.
     */
    public static final String INVALID_CREDENTIALS = "401";

    /**
     * Requires payment, but one is not specified.
     */
    public static final String PAYMENT_REQUIRED = "402";

    /**
     * The authorization is not permitted for this operation.
     */
    public static final String FORBIDDEN = "403";

    /**
     * The command cannot be accomplished because the referred item could not be
     * found.
     */
    public static final String NOT_FOUND = "404";

    /**
     * The use of the method specified in Cmd in not allowed.
     */
    public static final String COMMAND_NOT_ALLOWED = "405";

    /**
     * The specified optional feature is not supported.
     */
    public static final String OPTIONAL_FEATURE_NOT_SUPPORTED = "406";

    /**
     * The responding device is a proxy. This code indicates that the client
     * needs to authenticate itself with the receiving proxy.
     */
    public static final String MISSING_CREDENTIALS = "407";

    /**
     * The command sent by a receiving device timed out before completion.
     */
    public static final String REQUEST_TIMEOUT = "408";

    /**
     * The command could not be accomplished because of an update conflict.
     */
    public static final String CONFLICT = "409";

    /**
     * The receiving device is a proxy, and the receiving proxy has no mappings
     * to the target server.
     */
    public static final String GONE = "410";

    /**
     * The size parameter is required but not present.
     */
    public static final String SIZE_REQUIRED = "411";

    /**
     * The number of bytes received was less than the number specified by the
     * size parameter.
     */
    public static final String INCOMPLETE_COMMAND = "412";

    /**
     * The receiving device does not accept the message because it is larger
     * than the specified size of acceptance.
     */
    public static final String REQUEST_ENTITY_TOO_LARGE = "413";

    /**
     * The URI in the command is too long.
     */
    public static final String URI_TOO_LONG = "414";

    /**
     * The Meta-specified media type is not supported.
     */
    public static final String UNSUPPORTED_TYPE_OR_FORMAT = "415";

    /**
     * The size of the items as specified in the MaxObjSize was not accepted by
     * the receiving device and has thus been ignored.
     */
    public static final String REQUESTED_SIZE_TOO_BIG = "416";

    /**
     * The receiving device encountered a condition that should clear
     * momentarily, and the sender should retry the command later.
     */
    public static final String RETRY_LATER = "417";

    /**
     * The data item that was attempted to be added is already present on the
     * receiving side.
     */
    public static final String ALREADY_EXISTS = "418";

    /**
     * The specified conflict resolution is not allowed between the client and
     * the server.
     */
    public static final String CONFLICT_RESOLVED_WITH_SERVER = "419";

    /**
     * The receiving device is unable to add the item because of a lack of space
     * on the device. Recipient may include an optional <LocName> for the
     * location.
     */
    public static final String DEVICE_FULL = "420";

    /**
     * The format used for the search criteria in Data was not recognized.
     */
    public static final String UNKNOWN_SEARCH_GRAMMAR = "421";

    /**
     * The CGI script attempted to return a data type not supported by the
     * protocol.
     */
    public static final String BAD_CGI_SCRIPT = "422";

    /**
     * The Delete operation was selected for both Delete and SoftDelete.
     */
    public static final String SOFT_DELETE_CONFLICT = "423";

    /**
     * The item "Size" field contents do not match the data size.
     */
    public static final String SIZE_MISMATCH = "424";

    /**
     * The command was not accepted because of an unspecified error.
     */
    public static final String COMMAND_FAILED = "500";

    /**
     * The receiving device does not support either the command type or the
     * specific command.
     */
    public static final String COMMAND_NOT_IMPLEMENTED = "501";

    /**
     * The receiving device is a proxy, and a bad response was received from the
     * target server.
     */
    public static final String BAD_GATEWAY = "502";

    /**
     * The service is temporarily not available.
     */
    public static final String SERVICE_UNAVAILABLE = "503";

    /**
     * The receiving device is a proxy, and the receiving proxy timed out
     * waiting for a response from the target server.
     */
    public static final String GATEWAY_TIMEOUT = "504";

    /**
     * The specified DTD version is not supported by the receiving device.
     */
    public static final String DTD_VERSION_NOT_SUPPORTED = "505";

    /**
     * The receiving device encountered an error processing the message.
     */
    public static final String PROCESSING_ERROR = "506";

    /**
     * The Atomic command failed and no new changes were performed to the data.
     * There is no change in data as a result of the atomic operation.
     */
    public static final String ATOMIC_FAILED = "507";

    /**
     * The receiving device has determined that the client update is no longer
     * compatible with the current collection and "Refresh Required" is a
     * possible recovery mechanism.
     */
    public static final String REFRESH_REQUIRED = "508";

    /**
     * The receiving device has multiple errors - all fatal - while updating
     * different storages in the data store.
     */
    public static final String DATASTORE_FAILURE = "510";

    /**
     * Fatal error at the receiving side during command execution, rendering
     * further processing of the package impossible.
     */
    public static final String SERVER_FAILURE = "511";

    /**
     * Synchronization failed. Further synchronization may require the use of a
     * manual hard reset if "Refresh Required" does not correct the problem.
     */
    public static final String SYNCHRONIZATION_FAILED = "512";

    /**
     * The specified protocol version is not supported by the receiving device.
     */
    public static final String PROTOCOL_VERSION_NOT_SUPPORTED = "513";

    /**
     * The command was cancelled and the operation was not completed.
     */
    public static final String OPERATION_CANCELLED_INCOMPLETE = "514";

    /**
     * The command was not rolled back after an Atomic failure.
     */
    public static final String NOT_ROLLED_BACK_BY_FAILED_ATOMIC = "516";

    /**
     * Construct a <code>SyncStatus</code> with no values filled out.  These
     * need to be set on an as-needed basis.
     */
    public SyncStatus() {
    }

    /**
     * Construct a <code>SyncStatus</code> with only the status code filled
     * out.
     * @param statusCode the status code
     */
    public SyncStatus(String statusCode) {
        // No check is made on the value, so null or a code outside the constants above is stored
        // as given; isSuccess() then treats null as not successful.
        this.statusCode = statusCode;
    }

    /**
     * Construct a <code>SyncStatus</code> based on an XML element
     * <code>&lt;status&gt;</code>.
     * @param status the element to parse
     */
    public SyncStatus(Element status) {
        // Repeated TargetRef, SourceRef and Item elements are gathered in lists first and turned
        // into arrays only once the whole element has been scanned, since their count is not known
        // in advance.
        List<String> targetRefList = new ArrayList<String>();
        List<String> sourceRefList = new ArrayList<String>();
        List<SyncItem> itemList = new ArrayList<SyncItem>();

        // Only direct children of the status element are examined, so nested elements are left to
        // SyncItem and SyncAuth to parse.
        for (Node child = status.getFirstChild(); child != null; 
            child = child.getNextSibling()) {
            // Text, comment and whitespace nodes between the elements are skipped so that only
            // tags are compared.
            if (child.getNodeType() != Element.ELEMENT_NODE)
                continue;
            Element e = (Element) child;
            // This is the local name, so any namespace prefix on the tag does not affect the
            // comparisons below; on a node built without namespace support it can be null, and the
            // equals() calls below would then throw.
            String tag = e.getLocalName();

            // Tags that match none of these branches are ignored rather than rejected, so elements
            // such as CmdID are dropped on parsing.
            if (tag.equals("Item")) {
                itemList.add(new SyncItem(e));
            }
            else if (tag.equals("MsgRef")) {
                // If a single-valued tag appears more than once, the last occurrence wins.
                msgRef = XML.getXMLContents(e);
            }
            else if (tag.equals("CmdRef")) {
                cmdRef = XML.getXMLContents(e);
            }
            else if (tag.equals("Cmd")) {
                cmd = XML.getXMLContents(e);
            }
            else if (tag.equals("TargetRef")) {
                targetRefList.add(XML.getXMLContents(e));
            }
            else if (tag.equals("SourceRef")) {
                sourceRefList.add(XML.getXMLContents(e));
            }
            else if (tag.equals("Data")) {
                // The status code travels in the Data element, not in a tag of its own.
                statusCode = XML.getXMLContents(e);
            }
            else if (tag.equals("Cred")) {
                cred = new SyncAuth(e);
            }
            else if (tag.equals("Chal")) {
                chal = new SyncAuth(e);
            }
        }

        // An empty list leaves the field null rather than a zero-length array, so callers must
        // test for null, as makeStatus() does.
        if (!targetRefList.isEmpty()) {
            targetRefs = targetRefList.toArray(new String[targetRefList.size()]);
        }

        if (!sourceRefList.isEmpty()) {
            sourceRefs = sourceRefList.toArray(new String[sourceRefList.size()]);
        }

        // Items stay null when no Item element is present, which is why the items field is
        // documented as possibly null.
        if (!itemList.isEmpty()) {
            items = itemList.toArray(new SyncItem[itemList.size()]);
        }
    }

    /**
     * Make a status based on this <code>SyncStatus</code> object.
     * @param parent the parent of the new element
     * @param cmdID the command id to associate with the status
     * @return the new <code>&lt;status&gt;</code> element
     */
    public Element makeStatus(Element parent, String cmdID) {
        // Child elements are appended in the order the Status element requires: CmdID, MsgRef,
        // CmdRef, Cmd, references, Cred, Chal, Data, then Items. Reordering these calls changes
        // the element order in the output.
        Element status = 
            SyncMLDTD.DTD.makeSubelement(parent, "Status", "syncml:syncml");

        // CmdID is supplied by the caller for each outgoing message, not stored in this object, so
        // the same status can be written into different messages under different IDs.
        SyncMLDTD.DTD.makeSubelement(status, "CmdID", "syncml:syncml", cmdID);
        SyncMLDTD.DTD.makeSubelement(status, "MsgRef", "syncml:syncml", msgRef);
        SyncMLDTD.DTD.makeSubelement(status, "CmdRef", "syncml:syncml", cmdRef);
        SyncMLDTD.DTD.makeSubelement(status, "Cmd", "syncml:syncml", cmd);

        // Null reference arrays, which the parser produces when there were no references, are
        // written as no elements at all.
        if (targetRefs != null) {
            for (int i = 0; i < targetRefs.length; i++) {
                SyncMLDTD.DTD.makeSubelement(status, "TargetRef", "syncml:syncml", targetRefs[i]);
            }
        }

        if (sourceRefs != null) {
            for (int i = 0; i < sourceRefs.length; i++) {
                SyncMLDTD.DTD.makeSubelement(status, "SourceRef", "syncml:syncml", sourceRefs[i]);
            }
        }

        if (cred != null)
            cred.makeCred(status);
        if (chal != null)
            chal.makeChal(status);

        // Data is always written, even when statusCode is null, because every Status must carry a
        // code.
        SyncMLDTD.DTD.makeSubelement(status, "Data", "syncml:syncml", statusCode);

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Each item is written using its own maxMsgSize.
                items[i].makeItem(status, items[i].maxMsgSize);
            }
        }

        return status;
    }

    /**
     * Determine if this indicates complete success
     * @return true if the status code starts with '2'
     */
    public boolean isSuccess() {
        return isSuccess(statusCode);
    }

    /**
     * Determine if this indicates complete success, given this status code
     * @param _statusCode the status code to check
     * @return true if the status code starts with '2'
     */
    public boolean isSuccess(String _statusCode) {
        // Only the first character is tested, so every 2xx code, including ITEM_NOT_DELETED "211"
        // and ROLLED_BACK_BY_FAILED_ATOMIC "216", counts as success. An empty string throws
        // StringIndexOutOfBoundsException rather than returning false.
        return _statusCode != null && _statusCode.charAt(0) == '2';
    }

    /**
     * Determine if this is a given state
     * @param _statusCode the status code to check for
     * @return true if this is the given status code
     */
    public boolean is(String _statusCode) {
        // The argument must not be null, because equals() is called on it; a null statusCode in
        // this object simply gives false.
        return _statusCode.equals(statusCode);
    }

    /**
     * Set the status code.
     * @param status the new status code
     */
    public void setStatus(String status) {
        this.statusCode = status;
    }

    /**
     * Provide a useful toString() description of this object
     */
    @Override
    public String toString() {
        // Only the code is shown, for example "SyncStatus:200".
        return "SyncStatus:" + statusCode;
    }
}

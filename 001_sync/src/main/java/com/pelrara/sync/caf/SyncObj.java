package com.pelrara.sync.caf;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.ISyncLogUserData;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a Data Transfer Object. It carries the data of a single sync action.
 */
public final class SyncObj extends DataObj implements ISyncLogUserData, Cloneable, IActionTypes {
    /*
     * The attachments types defined
     */
    public static final short ATTACHMENTS_TYPE_NONE = 0;
    public static final short ATTACHMENTS_TYPE_MIXED = 1;
    public static final short ATTACHMENTS_TYPE_ALTERNATIVE = 2;
    public static final short ATTACHMENTS_TYPE_RELATED = 3;

    /*
     * E-mail delimiter and line break strings
     */
    public static final String EMAIL_DELIMITER = "~*~*~*~*~*~###~*~*~*~*~*~";
    public static final String EMAIL_CRLF_PLAINTEXT = "\r\n";
    public static final String EMAIL_CRLF_HTML = "<br>";

    /*
     * Change types (bit flags)
     */
    private static final short CHANGE_TYPE_UNKNOWN = 0x00;
    public static final short CHANGE_TYPE_READ = 0x01;
    public static final short CHANGE_TYPE_DATA = 0x02;
    public static final short CHANGE_TYPE_MOVE = 0x04;
    public static final short CHANGE_TYPE_DELETE = 0x08;

    /**
     * Create a new SyncObj with default information
     */
    public SyncObj() {
        super();
    }// end SyncObj

    /**
     * Creates and returns a copy of this object.
     * 
     * @return Object
     * @exception CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy first. The mutable members below are then replaced so the clone shares no
        // state with this object.
        SyncObj self = this;
        SyncObj obj = null;
        obj = (SyncObj) super.clone();

        // Attachments - a new attachment list
        // is created for the new object
        List<AttachmentObj> attchList = self.getAttachmentList();
        if (attchList == null) {
            obj.setAttachmentList(null);
        } else {
            // Each attachment is cloned one by one so the two objects never share a list or
            // attachment instances. A null list stays null in the copy.
            List<AttachmentObj> newAttchList = new ArrayList<AttachmentObj>();
            for (int i0 = 0; i0 < attchList.size(); i0++) {
                newAttchList.add(attchList.get(i0).clone());
            }// end for i0
            obj.setAttachmentList(newAttchList);
        }

        // The action data is cloned as well
        if (self.getData() != null) {
            // Action data is deep-copied only when present. Otherwise the copy keeps whatever
            // super.clone carried over, which is null here.
            obj.setData((ActionDataObj) self.getData().clone());
        }

        // The copy gets its own MappedURI built from this one, so changing the clone's URI does
        // not affect the source object.
        obj.setDatabaseURI(new MappedURI(self.getDatabaseURI()));

        // Timestamp is mutable, so the clone gets its own instance. A null timestamp set through
        // setTimestamp makes clone throw NullPointerException here.
        obj.setTimestamp((Timestamp) self.getTimestamp().clone());

        return obj;
    }// END Clone

    /**
     * Get the action type of this object. Types include CREATE, UPDATE, DELETE, MOVE
     * @return short
     */
    public short getActionType() {
        return actionType;
    }

    /**
     * Get the attachment type of this object
     * @return int
     */
    public int getAttachmentsType() {
        return _attachmentsType;
    }

    /**
     * Get the list of attachments for this object
     * @return List
     */
    public List<AttachmentObj> getAttachmentList() {
        return _attachmentList;
    }

    /**
     * Get the action data for this object
     * @return ActionDataObj
     */
    public ActionDataObj getData() {
        return data;
    }

    /**
     * Get the database URI for this object
     * @return URI
     */
    public URI getDatabaseURI() {
        return databaseURI;
    }

    /**
     * get the parent folder NAME (NOT GUID!) of this object
     * @return String
     */
    public String getFolderName() {
        // Returns the parent folder name, not folderName. setFolderName writes a different field,
        // so a value set there is not read back here.
        return parentFolderName;
    }

    /**
     * get the parent folder name
     * @return
     */
    public String getParentFolderName() {
        return parentFolderName;
    }

    /**
     * get the destination folder name of this object
     * @return String
     */
    public String getDestinationFolderName() {
        // Returns the destination folder field, which is named as a GUID although this accessor
        // and its setter call it a name.
        return destinationFolderGuid;
    }// end getDestinationFolderName

    /**
     * get the source folder name of this object
     * @return String
     */
    public String getSourceFolderName() {
        return sourceFolderGuid;
    }// end getSourceFolderName

    /**
     * get the form of the object (only valid for Notes items)
     * @return String
     */
    public String getForm() {
        return form;
    }

    /**
     * set the form of the object (only valid for Notes items)
     * @param String
     */
    public void setForm(String form) {
        this.form = form;
    }

    /**
     * get Global Universal ID (GUID)
     * @return String
     */
    public String getGUID() {
        return guid;
    }

    /**
     * get the information specialization type
     * @return int
     */
    public int getInformationType() {
        return informationType;
    }

    /**
     * get the Local Global Universal ID (LGUID)
     * @return long
     */
    public long getLGUID() {
        return lguid;
    }

    /**
     * get the timestamp of this object
     * @return Timestamp
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * get the user ID associated with this object
     * @return String
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Set the Type associated with this object
     * @param newActionType Action type integer
     */
    public void setActionType(short newActionType) {
        actionType = newActionType;
    }

    /**
     * Set the attachment type for this object
     * NOTE: These are defined as constants on an object basis
     */
    public void setAttachmentsType(int type) {
        _attachmentsType = type;
    }

    /**
     * Set the list of attachments for this object. THIS LIST CAN BE EMPTY
     * @param List Attachment List
     */
    public void setAttachmentList(List<AttachmentObj> attachments) {
        _attachmentList = attachments;
    }

    /**
     * Set the action data for this object.
     * @param newData New Data Rec for object
     */
    public void setData(ActionDataObj newData) {
        data = newData;
    }

    /**
     * Set the URI for the database associated with this action
     * @param newDatabaseURI URI identifying database
     */
    public void setDatabaseURI(URI newDatabaseURI) {
        databaseURI = newDatabaseURI;
    }

    /**
     * Set the name of the folder for this object
     * @param newFolder String
     */
    public void setFolderName(String newFolder) {
        // Writes folderName, which only getNameField and toString read for information type -27.
        // getFolderName does not return it.
        folderName = newFolder;
    }

    public void setParentFolderName(String newFolder) {
        parentFolderName = newFolder;
    }

    /**
     * Set the name of the folder for the destination of this MOVE action
     * @param newDestinationFolder
     */
    public void setDestinationFolderName(String newDestinationFolder) {
        destinationFolderGuid = newDestinationFolder;
    }// end setDestinationFolder

    /**
     * Set the name of the folder for the source of this MOVE action
     * @param newSourceFolder
     */
    public void setSourceFolderName(String newSourceFolder) {
        sourceFolderGuid = newSourceFolder;
    }// end setSourceFolder

    /**
     * Set the GUID for this object
     * @param newGUID Global Unique ID for object
     */
    public void setGUID(String newGUID) {
        guid = newGUID;
    }

    /**
     * set the information type for this object
     * @param newInformationType Information Type.
     */
    public void setInformationType(int newInformationType) {
        informationType = newInformationType;
    }

    /**
     * Set the LGUID for this object
     * @param newLGUID Local Global Unique ID (Backend Generated)
     */
    public void setLGUID(long newLGUID) {
        lguid = newLGUID;
    }

    /**
     * Set the timestamp for this object
     * @param Timestamp Last Modified Timestamp for this object
     */
    public void setTimestamp(Timestamp newTimestamp) {
        timestamp = newTimestamp;
    }

    /**
     * Set the user ID associated with this object
     * @param newUserID
     */
    public void setUserID(String newUserID) {
        userID = newUserID;
    }

    /**
     * Print all the information we know about this object.
     * @return String
     */
    @Override
    public String toString() {
        return toString(XLogManager.getInstance().getPrivacyInfo());
    }

    @Override
    public String toString(SessionPrivacyInfo privacyInfo) {
        StringBuilder buffer = new StringBuilder(256);

        buffer.append("INFOTYPE=").append(ActionConstants.infoTypeToString(getInformationType()));
        buffer.append(" LGUID=").append(getLGUID());
        buffer.append(" GUID=").append(getGUID());
        buffer.append(" TYPE=").append(getActionTypeString());
        buffer.append(" TYPE OF CHANGE=").append(getTypeOfChangeString());

        String name = getNameField();
        String subName;
        // With no privacy info, or when fields are not hidden, the name is cut to 20 characters.
        // For example, a 35-character name logs its first 20. When hidden, only the length is
        // logged.
        if ((null == privacyInfo) || !privacyInfo.hideAllFields()) {
            // Report at most 20 characters
            if (null != name) {
                subName = name.substring(0, Math.min(20, name.length()));
            } else {
                subName = name;
            }
        } else {
            subName = "@@@ Sensitive Data Removed @@@ Length:" + ((null != name) ? name.length() : 0);
        }
        buffer.append(" NAME=").append(subName);

        // The parent folder GUID is left out of the short form for objects whose change type
        // includes delete.
        if (!isDelete()) {
            switch (getInformationType()) {
                case ActionConstants.FIELD_TYPE_EMAIL_ID: {
                    buffer.append(" PFLDR GUID=").append(getParentFolderGuid());
                }
            }
        }

        buffer.append(" IGNORE=").append(getIgnore());

        if (XLog.isLoggable(XLog.FINER)) {
            buffer.append(ISyncConstants.LS);

            buffer.append("--- SYNC OBJECT ----:");
            buffer.append(ISyncConstants.LS);

            buffer.append(" TYPE       : ").append(getActionTypeString());
            buffer.append(ISyncConstants.LS);

            buffer.append(" CHANGETYPE : ").append(getTypeOfChangeString());
            buffer.append(ISyncConstants.LS);

            buffer.append(" INFOTYPE   : ").append(ActionConstants.infoTypeToString(getInformationType()));
            buffer.append(ISyncConstants.LS);

            // Types -2 to -5 add no extra folder lines. Type -26 falls through into the -27 case
            // so it also gets the parent folder LGUID and GUID.
            switch (getInformationType()) {
                case ActionConstants.FIELD_TYPE_NOTE_ID:
                case ActionConstants.FIELD_TYPE_TASK_ID:
                case ActionConstants.FIELD_TYPE_EVENT_ID:
                case ActionConstants.FIELD_TYPE_CONTACT_ID: {
                    break;
                }
                case ActionConstants.FIELD_TYPE_EMAIL_ID: {
                    if ((null != parentFolderName) && !parentFolderName.isEmpty()
                            && !parentFolderName.equals(getParentFolderGuid())) {
                        buffer.append(" PFLDR NAME : ").append(getParentFolderName()).append(ISyncConstants.LS);
                    }
                    // flow thru
                }
                case ActionConstants.FIELD_TYPE_FOLDER_ID: {
                    // The -27 check keeps -26 objects that fell through from printing the parent
                    // name twice. For -27 the name is only shown when it differs from folderName.
                    if ((ActionConstants.FIELD_TYPE_FOLDER_ID == getInformationType()) && (null != parentFolderName)
                            && !parentFolderName.isEmpty() && (null != folderName) && !folderName.isEmpty()
                            && !parentFolderName.equals(folderName)) {
                        buffer.append(" PFLDR NAME : ").append(getParentFolderName()).append(ISyncConstants.LS);
                    }
                    buffer.append(" PFLDR LGUID: ").append(getParentFolderLguid()).append(ISyncConstants.LS);
                    buffer.append(" PFLDR GUID : ").append(getParentFolderGuid()).append(ISyncConstants.LS);
                    break;
                }
                default: {
                    buffer.append("unspecified").append(ISyncConstants.LS);
                    break;
                }
            }

            // Action type 16 always lists source and destination folders. Type 2 lists them only
            // for type -26 with the move bit set.
            if (ACTIONTYPE_MOVE == getActionType()) {
                buffer.append(" SRC FOLDER : ");
                buffer.append(getSourceFolderName());
                buffer.append(ISyncConstants.LS);

                buffer.append(" DST FOLDER : ");
                buffer.append(getDestinationFolderName());
                buffer.append(ISyncConstants.LS);
            } else if ((ACTIONTYPE_UPDATE == getActionType()) && (getInformationType() == ActionConstants.FIELD_TYPE_EMAIL_ID)
                    && isMove()) {
                buffer.append(" SRC FOLDER : ");
                buffer.append(getSourceFolderName());
                buffer.append(ISyncConstants.LS);

                buffer.append(" DST FOLDER : ");
                buffer.append(getDestinationFolderName());
                buffer.append(ISyncConstants.LS);
            }
            buffer.append(" LGUID      : ").append(getLGUID()).append(ISyncConstants.LS);
            buffer.append(" GUID       : ").append(getGUID()).append(ISyncConstants.LS);
            buffer.append(" TIME       : ").append(getTimestamp()).append(ISyncConstants.LS);
            buffer.append(" NAME       : ").append(subName).append(ISyncConstants.LS);
            buffer.append(" FORM       : ").append(getForm()).append(ISyncConstants.LS);
            buffer.append(" IGNORE     : ").append(getIgnore()).append(ISyncConstants.LS);
        }

        // Attachment details are only built at FINEST and only when the list is non-empty, which
        // keeps large dumps out of coarser log levels.
        if (XLog.isLoggable(XLog.FINEST) && (null != getAttachmentList()) && !getAttachmentList().isEmpty()) {
            buffer.append("--- ATTACHMENT DATA ----: ");
            buffer.append(ISyncConstants.LS);

            Iterator<AttachmentObj> iterate = getAttachmentList().iterator();
            while (iterate.hasNext()) {
                AttachmentObj attachmentObj = iterate.next();
                buffer.append("ATTACHMENT : ").append(attachmentObj.toString());
                buffer.append(ISyncConstants.LS);
            } // end while
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            buffer.append("--- ACTION DATA ----: ");
            buffer.append(ISyncConstants.LS);

            if (data != null) {
                // The action data formats itself with the same privacy settings, so hidden fields
                // stay hidden in the nested output.
                buffer.append(data.toString(privacyInfo));
            } else {
                buffer.append(" NO DATA!");
                buffer.append(ISyncConstants.LS);
            } // end if
        }

        return buffer.toString();
    }// end toString

    public String getActionTypeString() {
        return getActionTypeString(getActionType());
    }

    /**
     * Maps the codes that setTypeOfChange and the generate methods assign: 1, 2, 4 and 16. Any
     * other value is returned as "UNKNOWN: " followed by the number.
     */
    public static String getActionTypeString(short actionType) {
        String retval = "";
        switch (actionType) {
            case ACTIONTYPE_CREATE:
                retval = "CREATE";
                break;
            case ACTIONTYPE_UPDATE:
                retval = "UPDATE";
                break;
            case ACTIONTYPE_DELETE:
                retval = "DELETE";
                break;
            case ACTIONTYPE_MOVE:
                retval = "MOVE";
                break;
            default:
                retval = "UNKNOWN: " + actionType;
                break;
        }

        return retval;
    }// end getActionTypeString

    public String getTypeOfChangeString() {
        StringBuilder sb = new StringBuilder(32);

        if (isMove()) {
            sb.append("Move ");
        }
        if (isDataChange()) {
            sb.append("DataChange ");
        }
        if (isReadChange()) {
            sb.append("Read ");
        }
        if (isDelete()) {
            sb.append("Delete ");
        }
        // Removes the trailing space left by the last flag. For example, move plus read gives
        // "Move Read". No flags gives an empty string.
        if (0 < sb.length()) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }// end getTypeOfChangeString

    /**
     * Builds the short display name used in logs. It never returns null: a missing value becomes
     * "". For type -27, though, a null parentFolderName is returned as is.
     */
    public String getNameField() {
        if (getInformationType() == ActionConstants.FIELD_TYPE_FOLDER_ID) {
            //
            // Some SyncObj may lack the folderName attribute, and rely on the
            // parentFolderName attribute.
            //
            if ((null != folderName) && !folderName.isEmpty()) {
                return folderName;
            } else {
                return parentFolderName;
            }
        }

        String eyeCatcher = null;

        if (data != null) {
            switch (getInformationType()) {
                case (ActionConstants.FIELD_TYPE_EMAIL_ID): {
                    eyeCatcher = data.getFieldValueAsString(-242);
                    break;
                }
                case (ActionConstants.FIELD_TYPE_NOTE_ID): {
                    eyeCatcher = data.getFieldValueAsString("!Summary");
                    break;
                }
                case (ActionConstants.FIELD_TYPE_TASK_ID):
                case (ActionConstants.FIELD_TYPE_EVENT_ID): {
                    RawValue rv;
                    if (getInformationType() == ActionConstants.FIELD_TYPE_EVENT_ID) {
                        rv = data.getFieldValue(-61);
                    } else {
                        rv = data.getFieldValue(-62);
                    }
                    if (rv != null) {
                        // The event is decoded from the raw value of field -61 (type -3) or -62
                        // (type -4). Its summary is used as the name.
                        TSSEvent myEvent = rv.getTSSEvent(null);
                        if (myEvent != null) {
                            eyeCatcher = myEvent.getSummary();
                        }
                    }
                    break;
                }
                case (ActionConstants.FIELD_TYPE_CONTACT_ID): {
                    // Groups and entries carrying field -310 take their name from that field
                    if (!"Group".equalsIgnoreCase(getForm()) && !data.containsField(-310)) {
                        // Format the name into "last, first"
                        String first = data.getFieldValueAsString(-2);
                        String last = data.getFieldValueAsString(-1);
                        // But dont error out because it's null.
                        eyeCatcher = ((last == null) ? "" : last) + ", " + ((first == null) ? "" : first);
                    } else {
                        eyeCatcher = data.getFieldValueAsString(-310);
                    }
                    break;
                }
            } // end switch
        }

        if (eyeCatcher == null) {
            return "";
        }

        return eyeCatcher;

    }

    public static SyncObj generateDelete(MappedURI _uri, String _guid, long _lguid) {
        SyncObj retval = new SyncObj();
        // A delete carries only identity and location, with no action data. The folder name and
        // information type are copied from the URI, so _uri must not be null.
        retval.setActionType(ACTIONTYPE_DELETE);
        retval.setDatabaseURI(_uri);
        retval.setParentFolderName(_uri.getFolderName());
        retval.setInformationType(_uri.getInformationType());
        retval.setGUID(_guid);
        retval.setLGUID(_lguid);
        return retval;
    }

    public static SyncObj generateIgnore(MappedURI _uri, String _guid, long _lguid) {
        SyncObj retval = new SyncObj();
        // Built as an update flagged ignore, so the client can skip the item while its identity
        // stays known.
        retval.setActionType(ACTIONTYPE_UPDATE);
        retval.setDatabaseURI(_uri);
        retval.setParentFolderName(_uri.getFolderName());
        retval.setInformationType(_uri.getInformationType());
        retval.setGUID(_guid);
        retval.setLGUID(_lguid);
        retval.setIgnore(true);
        return retval;
    }

    public long getParentFolderLguid() {
        return parentFolderLguid;
    }

    public void setParentFolderLguid(long folderLguid) {
        this.parentFolderLguid = folderLguid;
    }

    public String getParentFolderGuid() {
        return parentFolderGuid;
    }

    public void setParentFolderGuid(String folderGuid) {
        this.parentFolderGuid = folderGuid;
    }

    public long getSourceFolderLguid() {
        return sourceFolderLguid;
    }

    public void setSourceFolderLguid(long sourceFolderLguid) {
        this.sourceFolderLguid = sourceFolderLguid;
    }

    /**
     * True only when the read bit is the sole flag. Read together with data gives false here but
     * true from isReadChange.
     */
    public boolean isReadOnlyChange() {
        return (typeOfChange == CHANGE_TYPE_READ);
    }

    public boolean isReadChange() {
        return ((typeOfChange & CHANGE_TYPE_READ) == CHANGE_TYPE_READ);
    }

    public boolean isDataChange() {
        return ((typeOfChange & CHANGE_TYPE_DATA) == CHANGE_TYPE_DATA);
    }

    public boolean isDataOnlyChange() {
        return typeOfChange == CHANGE_TYPE_DATA;
    }

    public boolean isDelete() {
        return ((typeOfChange & CHANGE_TYPE_DELETE) == CHANGE_TYPE_DELETE);
    }

    public boolean isMove() {
        return ((typeOfChange & CHANGE_TYPE_MOVE) == CHANGE_TYPE_MOVE);
    }

    public boolean isMoveReadOnly() {
        return typeOfChange == (CHANGE_TYPE_MOVE | CHANGE_TYPE_READ);
    }

    public boolean isMoveOnly() {
        return (typeOfChange == CHANGE_TYPE_MOVE);
    }

    /**
     * The action type comes from the last matching flag in the order move, read, data, delete.
     * Delete wins over all others, and read or data wins over move. For example, move with data
     * gives 2, not 16. With no flags, both fields are reset to 0.
     */
    public void setTypeOfChange(boolean dataChange, boolean readChange, boolean moveChange, boolean deleteChange) {
        typeOfChange = 0;
        actionType = ACTIONTYPE_UNDEFINED;
        if (moveChange) {
            typeOfChange |= CHANGE_TYPE_MOVE;
            actionType = ACTIONTYPE_MOVE;
        }
        if (readChange) {
            typeOfChange |= CHANGE_TYPE_READ;
            actionType = ACTIONTYPE_UPDATE;
        }
        if (dataChange) {
            typeOfChange |= CHANGE_TYPE_DATA;
            actionType = ACTIONTYPE_UPDATE;
        }
        if (deleteChange) {
            typeOfChange |= CHANGE_TYPE_DELETE;
            actionType = ACTIONTYPE_DELETE;
        }
    }

    public short getTypeOfChange() {
        return typeOfChange;
    }

    /**
     * Clears the list in place, so any other holder of the same list sees it emptied. Field -236
     * is also dropped from the action data.
     */
    public void clearAttachments() {
        _attachmentsType = ATTACHMENTS_TYPE_NONE;
        if (_attachmentList != null) {
            _attachmentList.clear();
        }

        if (data != null) {
            data.removeField(-236);
        }
    }

    public void setIgnore(boolean ignoreThis) {
        ignore = ignoreThis;
    }

    public boolean getIgnore() {
        return ignore;
    }

    public RawValue getStreamFullMimeContentType() {
        return streamFullMimeContentType;
    }

    public void setStreamFullMimeContentType(RawValue streamFullMimeContentType) {
        this.streamFullMimeContentType = streamFullMimeContentType;
    }

    public boolean isSummarySyncedDraft() {
        return summarySyncedDraft;
    }

    public void setSummarySyncedDraft(boolean isSummarySyncedDraft) {
        this.summarySyncedDraft = isSummarySyncedDraft;
    }

    /**
     * True when no change flag has been set. This covers a new object and a call to
     * setTypeOfChange with all flags false.
     */
    public boolean isChangeTypeEmpty() {
        return typeOfChange == CHANGE_TYPE_UNKNOWN;
    }

    /*
     * Start of fields for this class.
     */

    // Action timestamp
    private Timestamp timestamp = new Timestamp(0);

    // action type
    private short actionType = 0x0000;

    // URI
    private URI databaseURI = new URI();

    // user login name
    private String userID = "";

    // Local Global Unique ID
    private long lguid = 0;

    // Global Unique ID
    private String guid = "";

    // foldername this action took place in if known
    private String folderName = "";

    // parent foldername this action took place in if known
    private String parentFolderGuid = "";
    private String parentFolderName = "";
    private long parentFolderLguid = 0;

    // source folder name for move actions
    private long sourceFolderLguid = 0;
    private String sourceFolderGuid = "";

    // Destination Folder name for move actions
    private String destinationFolderGuid = "";

    // form type of this object
    private String form = "";

    // attachment type
    private int _attachmentsType = ATTACHMENTS_TYPE_NONE;

    // list of attachments
    private List<AttachmentObj> _attachmentList = null;

    // data for this action
    private ActionDataObj data = null;

    // information type
    private int informationType;

    // Type of Change (read only, data, move, delete) -- this is a bit field
    private short typeOfChange = CHANGE_TYPE_UNKNOWN;

    // Indicator for the client to just ignore this object.
    private boolean ignore = false;

    /*
     * Full MIME content type of the stream
     */
    private RawValue streamFullMimeContentType = new RawValue("");

    /*
     * Flag to indicate the Draft has been synced via summary sync
     */
    private boolean summarySyncedDraft = false;

    // compatible with SyncObj objects
    private static final long serialVersionUID = 1996763814128186613L;

}// end SyncObj

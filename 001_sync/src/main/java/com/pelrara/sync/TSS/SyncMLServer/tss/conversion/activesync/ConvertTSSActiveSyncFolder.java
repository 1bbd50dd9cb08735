package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.UpdateFolder;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import org.w3c.dom.Element;

/**
 * Static helpers that turn folder actions into FolderHierarchy elements. The private constructor
 * prevents instances.
 */
public final class ConvertTSSActiveSyncFolder {
    /**
     * Name written when a folder arrives with a null or empty display name.
     */
    private static final String FOLDER_DISPLAYNAME_NONAME  = "NoName";

    private ConvertTSSActiveSyncFolder() {
    }

    /**
     * Represents the different types of folders.  Some devices are selective about which types
     * of folders they allow to be shown on the device.
     */
    public static enum Role {
        // The string value of each role is the folder type written to the device.
        INBOX("2"),
        DRAFTS("3"),
        CUSTOM_MAIL("12"),
        OUTBOX("6"),
        SENT("5"),
        TRASH("4"),
        CALENDAR("8"),
        CONTACTS("9");

        private final String m_strRole;

        private Role(String strRole) {
            m_strRole = strRole;
        }

        @Override
        public String toString() {
            return m_strRole;
        }

        /**
         * @param devType the device type
         * @return true if sending folders of this role is supported by the device
         */
        public boolean sendToDevice(DeviceType devType) {
            if (this == OUTBOX) {
                // The Outbox folder itself is not synced to the device.
                return false;
            }

            // Most types are sent to the device. Drafts are only sent to the device if the device understands
            // that drafts are a separate folder type.
            if (this == DRAFTS) {
                // A null device type means drafts are never sent.
                return (null != devType ? devType.isEASDeviceThatSyncsDrafts() : false);
            } else {
                return true;
            }
        }

        /**
         * Special-case role.
         * @return returns whether this specified role is Inbox
         */
        public boolean isInbox() {
            return (this == Role.INBOX);
        }

        /**
         * Special-case role.
         * @return returns whether this specified role is Trash
         */
        public boolean isTrash() {
            return (this == Role.TRASH);
        }
    }

    /**
     * @param folder the TSS folder to make a response for
     * @param changes "FolderChanges" element for the responses to FolderCreate, FolderUpdate, & FolderSync
     * @param req HTTP request data
     * @return If the folder is the inbox, then we need to manufacture not only this record, but several
     *  other records at the top level, and this method returns true.  Otherwise, this method returns false.
     */
    public static boolean toActiveSyncFolder(UpdateFolder folder, Element changes, NTSServletRequestSerializable req) {
        // Any role text other than the five known values, including null, maps to DRAFTS. Such
        // folders are sent only to devices that sync drafts.
        Role role = roleToIPhoneEnum(folder.getField(-303));

        // Only send folders whose role the device supports
        if (role.sendToDevice(req.deviceType)) {
            // In ActiveSync, the Inbox is a special folder.
            if (role.isInbox()) {
                // Trash, calendar and contacts are stored as "top level" records in the ActiveSync data store,
                // so they are created together with the inbox.

                // 1. Construct the other top-level folders
                addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "1", "0", MsgResource.getDeviceMessage(
                        "ESM_AS_FOLDER_TRASH", req.userLocale), Role.TRASH, req);
                // Calendar and contacts folders are only added to the FolderSync response.
                if ("FolderSync".equals(req.command)) {
                    String userName;
                    DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                    // The mail owner's display name is used only when the dispatch thread holds
                    // database info that is set. Otherwise the login id labels the calendar and
                    // contacts folders.
                    if (null != dbInfo && dbInfo.isSet()) {
                        userName = StringUtil.getDisplayNameFromCanonicalAddress(dbInfo.getMailOwnerCN(), true, true);
                    } else {
                        userName = req.userId;
                    }
                    // Fixed server ids are trash "1", contacts "2", calendar "3" and inbox "4",
                    // all under root parent "0". Other folders' device record ids must not collide
                    // with these.
                    addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "3", "0", MsgResource.getDeviceMessage(
                            "ESM_AS_FOLDER_CALENDAR", req.userLocale, userName), Role.CALENDAR, req);
                    addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "2", "0",
                            MsgResource.getDeviceMessage("ESM_AS_FOLDER_CONTACTS", req.userLocale, userName),
                            Role.CONTACTS, req);
                }

                // 2. Construct the inbox itself.
                addFolder(folder.getActionType(), changes, "4", "0", folder.getField("!Folder_Name"),
                        role, req);
                // True tells the caller that the top-level records were built in this call.
                return true;
            }

            // Other folders are synced as long as their roles are suitable for the app being synced.
            // The Trash folder is not sent here, as it is already added above together with the inbox.
            else if (!role.isTrash()) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                            "ConvertTSSActiveSyncFolder", "toActiveSyncFolder", 146, 0, folder.toString());
                }

                // The parent is the action object's folder device record id. A value of "-100" is
                // turned into root by addFolder.
                String parentId = folder.getActionObject().getFolderDevRecordID().getValue();
                addFolder(folder.getActionType(), changes, folder.getDeviceRecordID().getValue(), parentId,
                        folder.getField("!Folder_Name"), role, req);
            }
        }

        // False is also returned for outbox, trash and unsupported drafts folders, which write
        // nothing here.
        return false;
    }

    /**
     * Set up a folder for output. Note that GetHierarchy's response is not the same format as FolderSync
     * in this one regard - it uses a "Folder" tag where FolderSync uses "Add" or "Update".
     *
     * @param actionType -32 for a created folder, anything else for an updated one. If GetHierarchy is used,
     * then this argument is ignored.
     * @param changes <code>Element</code> which corresponds to the DOM <code>changes</code> element in the
     * ActiveSync protocol.
     * @param serverId Object's device record ID in ActiveSync format
     * @param parentId Parent folder's device record ID in ActiveSync format.
     * @param displayName the folder's name.
     * @param role the role of the folder
     * @param req HTTP request data
     */
    public static void addFolder(int actionType, Element changes, String serverId, String parentId,
            String displayName, Role role, NTSServletRequestSerializable req) {
        final Element elAdd;
        // For GetHierarchy every entry is a "Folder" element and actionType is not consulted.
        if ("GetHierarchy".equals(req.command)) {
            elAdd = ActiveSyncDTD.DTD.makeSubelement(changes, "Folder", "FolderHierarchy:");
        } else {
            final String changeType = (actionType == ActionConstants.ACTION_INSERT_RECORD ? "Add" : "Update");
            elAdd = ActiveSyncDTD.DTD.makeSubelement(changes, changeType, "FolderHierarchy:");
        }

        // Child elements are written in the order ServerId, ParentId, DisplayName, Type.
        ActiveSyncDTD.DTD.makeSubelement(elAdd, "ServerId", "FolderHierarchy:", serverId);

        // Parent ID -100 is not valid; "0" is the parent ID of the root folder, so it is used instead.
        if ("-100".equals(parentId)) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "ConvertTSSActiveSyncFolder", "addFolder", 194, 0,
                        "Parent ID -100 is not valid for folder with ID " + serverId
                        + " and name " + displayName + ", so it will be made a root folder instead.");
            }
            ActiveSyncDTD.DTD.makeSubelement(elAdd, "ParentId", "FolderHierarchy:", "0");
        } else {
            ActiveSyncDTD.DTD.makeSubelement(elAdd, "ParentId", "FolderHierarchy:", parentId);
        }

        // ActiveSync does not accept entries without display names, so a null or empty name
        // is replaced by a placeholder name.
        if (null == displayName || displayName.isEmpty()) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                        "ConvertTSSActiveSyncFolder", "addFolder", 205, 0,
                        "Folder with ID " + serverId + " is named " + displayName
                        + " which is invalid, so it will have the name " + FOLDER_DISPLAYNAME_NONAME
                        + " instead.");
            }
            ActiveSyncDTD.DTD.makeSubelement(elAdd, "DisplayName", "FolderHierarchy:",
                    FOLDER_DISPLAYNAME_NONAME);
        } else {
            ActiveSyncDTD.DTD.makeSubelement(elAdd, "DisplayName", "FolderHierarchy:",
                    displayName);
        }

        // Type is the role's numeric string; for example, INBOX writes "2".
        ActiveSyncDTD.DTD.makeSubelement(elAdd, "Type", "FolderHierarchy:",
                role.toString());

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync",
                    "ConvertTSSActiveSyncFolder", "addFolder", 217, 0, serverId, parentId);
        }
    }

    /**
     * @param field the folder's role field
     * @return convert string role to iPhone enum
     */
    private static Role roleToIPhoneEnum(String field) {
        // Matching is case-sensitive, so "inbox" falls through to DRAFTS.
        if ("Custom".equals(field)) {
            return Role.CUSTOM_MAIL;
        } else if ("Inbox".equals(field)) {
            return Role.INBOX;
        } else if ("Outbox".equals(field)) {
            return Role.OUTBOX;
        } else if ("Sent".equals(field)) {
            return Role.SENT;
        } else if ("Trash".equals(field)) {
            return Role.TRASH;
        } else {
            return Role.DRAFTS;
        }
    }

    /**
     * @param id device record ID of folder to delete, in ActiveSync format
     * @param changes <code>Element</code> which corresponds to the DOM <code>changes</code> element in the ActiveSync protocol
     */
    public static void toActiveSyncDeleteFolder(String id, Element changes) {
        // A delete carries only the ServerId; no parent, name or type is written.
        final Element elDelete = ActiveSyncDTD.DTD.makeSubelement(changes, "Delete", "FolderHierarchy:");
        ActiveSyncDTD.DTD.makeSubelement(elDelete, "ServerId", "FolderHierarchy:", id);
    }
}

/*
 * Resolves field names to FieldIDs through CoreDB and keeps them in static fields for later
 * lookups. init must run before the getters are used; until then they return null. Each successful
 * lookup of a name starting with '!' is also recorded in a shared auto-map table, so many of the
 * calls in init run only to fill that table.
 */
package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.util.Hashtable;
import java.util.Map;

public final class SpecificFieldCache {
    private static FieldID m_pvtGroupTypeFieldID;
    private static FieldID m_preferenceTypeFieldID;
    private static FieldID m_contactTypeFieldID;
    private static FieldID m_preferenceFolderFieldID;
    private static FieldID m_calendarLocaleFieldID;
    private static FieldID m_mimetypeTypeFieldID;
    private static FieldID[] m_interaIDs;
    /**
     * Works as a set of auto-mapped ids, since each key is stored as its own value; Hashtable
     * synchronizes each single put.
     */
    private static final Map<FieldID, FieldID> m_autoMapIDs = new Hashtable(20);

    private SpecificFieldCache() {
    }

    public static void init() throws PersistenceException {
        m_pvtGroupTypeFieldID = getFieldID("PrivateGroup");
        m_preferenceTypeFieldID = getFieldID("Preference");
        m_contactTypeFieldID = getFieldID("Contact");
        m_preferenceFolderFieldID = getFieldID("Preference");
        m_calendarLocaleFieldID = getFieldID("!DefaultCalendarLocale");
        m_mimetypeTypeFieldID = getFieldID("MIMEType");
        // The results are discarded; these lookups matter only for the '!' names they add to the
        // auto-map table, so Pager, lacking '!', adds nothing.
        getFieldID("!Description");
        getFieldID("!Summary");
        getFieldID("!Content Type");
        getFieldID("!Task");
        getFieldID("!Email1");
        getFieldID("!Email2");
        getFieldID("!EmailUsageOption");
        getFieldID("Pager");
        getFieldID("!File_Description");
        getFieldID("!File_Directory");
        getFieldID("!File_Name");
        getFieldID("!File_Size");
        getFieldID("!Folder_Name");
        getFieldID("!FolderUNID");
        getFieldID("!Folder_Role");
        getFieldID("!DEVNAME");
        getFieldID("!sync_LogNumber");
        getFieldID("!sync_LogDuration");
        getFieldID("!sync_direction");
        getFieldID("!sync_conflict");
        getFieldID("!sync_LogDetail");
        getFieldID("!sync_SyncFilterContact");
        getFieldID("!sync_SyncFilterEvent");
        getFieldID("!sync_SyncFilterNote");
        getFieldID("!sync_SyncFilterTask");
        getFieldID("!sync_SyncFilterEMail");
        getFieldID("!sync_SyncFilterEMailAFS");
        getFieldID("!sync_SyncFilterBookmark");
        getFieldID("!sync_folderMappings");
        // Holds one slot per configured contact sync field name, in list order, and a name that
        // does not resolve leaves a null slot; three names give an array of length 3.
        String[] fieldList = Configuration.NTS_TSS_CONTACT_SYNC_FIELD_LIST.getStringArray();
        m_interaIDs = new FieldID[fieldList.length];

        for(int i = 0; i < fieldList.length; ++i) {
            m_interaIDs[i] = getFieldID(fieldList[i]);
        }

    }

    /**
     * Returns null instead of throwing when no database connection is free, so callers must accept
     * null; other persistence errors propagate.
     */
    public static FieldID getFieldID(String fieldName) throws PersistenceException {
        FieldID fieldID;
        try {
            fieldID = CoreDB.getFieldID(fieldName);
        } catch (DBConnectionsAllUsedException e) {
            fieldID = null;
        }

        // fields whose names start with '!' are auto-mapped; Hashtable rejects null keys
        if (fieldID != null && fieldName.charAt(0) == '!') {
            m_autoMapIDs.put(fieldID, fieldID);
        }

        return fieldID;
    }

    /**
     * Null before init; after it, the array built there.
     */
    public static FieldID[] getInteraIDs() {
        return m_interaIDs;
    }

    public static FieldID getPreferenceFolder() {
        return m_preferenceFolderFieldID;
    }

    public static FieldID getGroupInfoType() {
        return m_pvtGroupTypeFieldID;
    }

    public static FieldID getPreferenceInfoType() {
        return m_preferenceTypeFieldID;
    }

    public static FieldID getContactInfoType() {
        return m_contactTypeFieldID;
    }

    public static FieldID getCalendarLocaleField() {
        return m_calendarLocaleFieldID;
    }

    public static FieldID getMIMETypeInfoType() {
        return m_mimetypeTypeFieldID;
    }
}

/*
 * Wraps a folder record as an update action: the first constructor files it under the given folder
 * with item type "Folder" and stores the folder name and role as its first two field pairs.
 * Callers may add more fields by name or by numeric id, read them back as strings, and print all
 * pairs through toString.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;

import java.util.ArrayList;

public class UpdateFolder
        extends ActionRecord
{

    // serial version ID
    private static final long serialVersionUID = 123l;

    public UpdateFolder(DeviceRecordID devRecID, TSSDate recordModTime, String folder, String folderName, String role)
    {
        super(ActionConstants.ACTION_UPDATE_RECORD, // "tssaction_updatedata"
               devRecID, recordModTime, new ArrayList(),
               new ArrayList(), folder, // folder
               "Folder" // item type
                );

        addFieldPair("!Folder_Name", new RawValue(folderName));
        addFieldPair("!Folder_Role", new RawValue(role));
    }


    public UpdateFolder(ActionObject ao)
    {
        super(ao);
    }

    public void addField(String field, String value)
    {
        addFieldPair(field, new RawValue(value));
    }

    public void addField(int field, String value)
    {
        addFieldPair(field, new RawValue(value));
    }

    public String getField(String field)
    {
        RawValue rv = findFieldValue(field);

        // A missing named field yields null rather than an empty string.
        if(rv == null)
            return null;

        return rv.toString();
    }

    public String getField(int field)
    {
        return findFieldValue(field).toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("UpdateFolder:");
        // Each pair prints as name:value followed by a comma, so the result keeps a trailing
        // comma; with no fields only the prefix is returned.
        for(int i=0; i < getFieldCount(); ++i)
        {
            sb.append(getFieldName(i) + ":" + getFieldValue(i) + ",");
        }
        return sb.toString();
    }

}

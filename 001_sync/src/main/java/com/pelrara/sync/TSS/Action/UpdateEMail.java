package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.AttachmentObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateEMail
        extends ActionRecord
{

    // serial version ID
    private static final long serialVersionUID = -7587916506989709043L;

    /**
     * Holds plain string fields only; attachment and event fields are kept in their own members.
     */
    protected final Map<String, String> valuePairs = Collections.synchronizedMap(new HashMap<String, String>(20));

    private final List<AttachmentObj> attachmentList = new ArrayList<AttachmentObj>();

    private TSSEvent event = null;

    /**
     * This constructor builds an UpdateEmail action object.
     *
     * @param devRecID
     *            the device id to mark this as
     * @param recordModTime
     *            timestamp to mark it as
     * @param folder
     *            the folder to put it into
     * @param fullSyncFlag
     *            the action type, -31 or -32
     */
    public UpdateEMail(DeviceRecordID devRecID, TSSDate recordModTime,
                       String folder, int fullSyncFlag)
    {
        super(fullSyncFlag, // action type
               devRecID, recordModTime, new ArrayList(0),
               new ArrayList(0), folder, // folder
               "EMail" // item type
                );

        // Callers must pass -31 or -32 as fullSyncFlag, or this assertion fails.
        Assertion.isEqual(getActionType(), ActionConstants.ACTION_UPDATE_RECORD, ActionConstants.ACTION_INSERT_RECORD); // "tssaction_updatedata" or "tssaction_updatedata_FullSync"
    }

    /**
     * This constructor builds an UpdateEmail action object based on a previously
     * built action object passed as parameter.
     * @param ao
     */
    public UpdateEMail(ActionObject ao)
    {
        super( ao );
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_UPDATE_RECORD, ActionConstants.ACTION_INSERT_RECORD); // "tssAction_updatedata" or "tssAction_updatedata_FullSync"
        Assertion.isEqual(ao.getInfoTypeID(), ActionConstants.FIELD_TYPE_EMAIL_ID); // "infotype_EMail"

        // Split fields into attachments, the event and plain string values
        for (int i = 0; i < getFieldCount(); i++)
        {
            String fieldName = getFieldName( i );
            if ( fieldName != null )
            {
                // "!AttachmentInfo" values are lists of attachments and "!Event" holds an event;
                // neither is stored as a string.
                if ( "!AttachmentInfo".equals( fieldName ) ) {
                    // save off the attachment info in the list
                    attachmentList.addAll( getFieldValue( i ).getListValue() );
                } else if ( "!Event".equals( fieldName ) ) {
                    // Only the last "!Event" field is kept.
                    event = getFieldValue(i).getTSSEvent(null);
                } else {
                    valuePairs.put( fieldName, getFieldValue( i ).toString() );
                }
            }
        }
    }

    public TSSEvent getEvent()
    {
        return event;
    }

    /**
     * Gets the list of attachments
     * @return List of attachments
     */
    public List<AttachmentObj> getAttachments()
    {
        // Hands back the live list, so callers who change it change this record.
        return attachmentList;
    }

    /**
     * Get the value of an email field.
     *
     * @param fieldName
     *            The name of the field to read.
     */
    public final String getFieldValue( String fieldName )
    {
        String fieldValue = valuePairs.get(fieldName);
        if ( fieldValue == null )
            return "";  // Return empty String instead of null

        return fieldValue;
    }


    /**
     * Set the data for a field; ignored if the key is empty or the value is null.
     *
     * @param key
     *            The name of the field.
     * @param value
     *            The new value for the field.
     */
    public void setFieldValue(String key, String value)
    {
        if (key != null && key.length() > 0 && value != null)
        {
            // Both the record fields and the lookup map are updated; a repeated key adds one more
            // pair but the map keeps only the last value.
            addFieldPair( key, new RawValue(value ) );
            valuePairs.put( key, value );
        }
    }


    /**
     * Add an attachment object to the email
     * @param attach
     */
    public void addAttachment(AttachmentObj attach) {
        // Only changes the in-memory list, not the record's field pairs.
        attachmentList.add(attach);
    }
}

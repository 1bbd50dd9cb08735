package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSICal;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.DeviceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class UpdateEvent
        extends ActionRecord
{
    private static final long serialVersionUID = 8304560391396925309L;

    /**
     * This constructor creates an UpdateEvent object based upon the prescribed
     * params.  It is used when you already have a TSSEvent object.
     *
     * @param devRecID
     *            the device id to mark this as
     * @param recordModTime
     *            timestamp to mark it as
     * @param folder
     *            the folder to put it into
     * @param event Event data to convert
     */
    public UpdateEvent(DeviceRecordID devRecID, TSSDate recordModTime,
                       String folder, TSSEvent event)
    {
        super(ActionConstants.ACTION_UPDATE_RECORD, // "tssaction_updatedata"
              devRecID, recordModTime, new ArrayList(),
              new ArrayList(), folder, // folder
              -3 // infotype_event
              );
        setEvent(event);
    }

    /**
     * This constructor creates an UpdateEvent object in the default folder (-10).
     *
     * @param devRecID
     *            the device id to mark this as
     * @param recordModTime
     *            timestamp to mark it as
     * @param event Event data to convert
     */
    public UpdateEvent(DeviceRecordID devRecID, TSSDate recordModTime,
                       TSSEvent event)
    {
        super(ActionConstants.ACTION_UPDATE_RECORD, // "tssaction_updatedata"
              devRecID, recordModTime, new ArrayList(),
              new ArrayList(), -10, // folder
              -3 // infotype_event
              );
        setEvent(event);
    }

    /**
     * This constructor builds an UpdateEvent action object based on a previously
     * built action object passed as parameter.
     * @param ao
     */
    public UpdateEvent(ActionObject ao)
    {
        super(ao);
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_UPDATE_RECORD, ActionConstants.ACTION_INSERT_RECORD); // "tssaction_updatedata" or "tssaction_updatedata_FullSync"
    }

    /**
     * Get the value of the data field.
     *
     * @return The value of the field.
     */
    public final RawValue getFieldValue()
    {
        int fieldCount = getFieldCount();
        for (int i = 0; i < fieldCount; i++)
        {
            // Returns the first "!Event" pair; records built here hold exactly one, added by
            // setEvent.
            if (firstStringAt(i).equals("!Event") )
                return secondElementAt(i);
        }
        // Reached only when no "!Event" field exists; null is returned only if the assertion does
        // not throw.
        Assertion.always("No EVENT value pair found getFieldCount="+getFieldCount()+";kind="+getInfoTypeID()+";folder="+getFolderID());
        return null; // ensure compiler sees this as a function with a return statement
    }

    /**
     * Stores the event as the "!Event" field of this record.
     */
    private void setEvent(TSSEvent event)
    {
        RawValue rawEventValue = new RawValue(event);
        addFieldPair("!Event", rawEventValue );
    }

    public final TSSEvent getEventData(Calendar cal)
    {
        // Throws NullPointerException when getFieldValue returns null.
        return getFieldValue().getTSSEvent(cal);
    }

    /**
     * Get an iCal string representing the event using the default time zone (GMT)
     * @param deviceType    Type of device we will send to
     * @return Full iCal event string representing this item all the way up to "END:VEVENT"
     * @throws IOException
     */
    public final String getICal( DeviceType deviceType)
        throws IOException
    {
        // Always GMT, whatever the server's default time zone.
        return getICal(TimeZone.getTimeZone("GMT"), deviceType);
    }

    /**
     * Get an iCal string representing the event in a specific time zone
     *
     * @param prefTimezone  The time zone to use in when creating iCal event strings and when mapping time zones
     * @param deviceType    Type of device we will send to
     * @return Full iCal event string representing this item all the way up to "END:VEVENT"
     * @throws IOException
     */

    public final String getICal(TimeZone prefTimezone, DeviceType deviceType)
        throws IOException
    {
        return getICal(prefTimezone, deviceType, false);
    }

    /**
     * Get an iCal string representing the event in a specific time zone
     *
     * @param prefTimezone  The time zone to use in when creating iCal event strings and when mapping time zones
     * @param deviceType    Type of device we will send to
     * @param includeVTimezone       Whether or not to force the inclusion of full time zone info in this object
     * @return Full iCal event string representing this item all the way up to "END:VEVENT"
     * @throws IOException
     */

    public final String getICal(TimeZone prefTimezone, DeviceType deviceType, boolean includeVTimezone)
            throws IOException
    {
        // Builds the iCal text from the underlying action object, not from any cached event.
        return ConvertTSSICal.toICalEvent(getActionObject(), null, deviceType, prefTimezone, includeVTimezone );
    }

    /**
     * Create an UpdateEvent object from an iCal string.
     *
     * @param ical The iCal format text string.
     * @param deviceRecordID Device ID.
     * @param recordModificationDate Timestamp.
     * @param folderID Destination folder.
     * @param prefTimezone  The time zone to use in when creating iCal event strings and when mapping time zones
     * @return The UpdateEvent record.
     * @throws IOException
     */
    public static UpdateEvent createFromICal(String ical, DeviceRecordID deviceRecordID, TSSDate recordModificationDate, String folderID, TimeZone prefTimezone)
            throws IOException
    {
        return ConvertTSSICal.fromIEventString(ical, deviceRecordID, recordModificationDate, folderID, prefTimezone);
    }
}

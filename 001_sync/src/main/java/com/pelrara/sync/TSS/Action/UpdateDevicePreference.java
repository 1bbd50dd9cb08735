package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.AssertionException;
import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateDevicePreference
    extends ActionRecord
{
    private static final long serialVersionUID = 4485522934928388145L;

    public final static int VERSION_NUMBER = 1;
    public final static String SYNCHRONIZE = "Sync";
    public final static String DO_NOT_SYNCHRONIZE = "NoSync";
    public final static String SYNC_FROM_DEVICE_TO_SERVER = "SyncDeviceToServer";
    public final static String SYNC_FROM_SERVER_TO_DEVICE = "SyncServerToDevice";
    public final static String DELETE_AND_OVERWRITE_DEVICE_DURING_NEXT_SYNCHRONIZATION = "DeleteDeviceNextSync";
    public final static String ALWAYS_DELETE_AND_OVERWRITE_DEVICE = "AlwaysDeleteDevice";
    public final static String DELETE_AND_OVERWRITE_SERVER_DURING_NEXT_SYNC = "DeleteServerNextSync";
    public final static String ALWAYS_DELETE_AND_OVERWRITE_SERVER = "AlwaysDeleteServer";
    public final static String TIME_BASED = "TimeBased";
    public final static String DEVICE_WINS = "DeviceWins";
    public final static String DEVICE_LOSES = "DeviceLoses";

    /**
     * Lazily filled by initDefaults and then shared by every instance as a read-only fallback.
     */
    private static Map<String, String> s_defaults = null;

    /**
     * Mirrors the field pairs by name so lookups don't scan the field lists; every access locks on
     * this map.
     */
    private final Map<String, RawValue> m_valuePairs = new HashMap<String, RawValue>();


    /**
     * This method converts an already built ArrayList of field names and field
     * values and provides a simplified constructor for somebody who is just
     * building an 'update item to frontend' action object.
     */
    public UpdateDevicePreference(DeviceRecordID devRecID, TSSDate recordModTime,
                                  List<String> fieldArray, List<Object> fieldValueArray,
                                  String devName)
    {
        super(ActionConstants.ACTION_UPDATE_RECORD, // "tssAction_UpdateDevicePreference"
               devRecID, recordModTime, fieldArray, fieldValueArray,
               -234, // "tssFolder_DeviceData"
               -253 // "tssInfoType_Preference"
               );

        // The device name goes in before the caller's fields so a "!DEVNAME" among them is skipped
        // by putInTable.
        setFieldValue("!DEVNAME", devName);
        StringBuilder logger = null;
        if(XLog.isLoggable(XLog.FINEST)) {logger = new StringBuilder(512);}

        for (int ii = 0; ii < fieldArray.size(); ii++)
        {
            if (null != logger)
            {
                logger.append(fieldArray.get(ii));
                logger.append('=');
                logger.append(fieldValueArray.get(ii));
                logger.append(", ");
            }
            // Only the local table gets these values here; super already took the field lists.
            // Each value must be non-null or toString throws.
            putInTable(fieldArray.get(ii).toString(), fieldValueArray.get(ii).toString());
        }
        // Strips the trailing ", " before logging; the buffer only exists when FINEST logging is
        // on.
        if (null != logger && logger.length() > 1)
        {
            logger.setLength(logger.length() - 2);
            if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "UpdateDevicePreference", "<init>", 253, 0, logger.toString());}
        }
    }

    /**
     * @param preferences
     *            the map of preference names to values
     * @param devName
     *            the device name
     * @param recordId
     *            the record id of the new preference object
     * @return a new UpdateDevicePreference holding all preferences
     */
    public static UpdateDevicePreference fromMap(Map<String, Object> preferences,
                                      String devName,
                                      DeviceRecordID recordId)
    {
        if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLentering("com.pelrara.sync.TSS.Action", "UpdateDevicePreference", "fromMap", 268, 0, devName, recordId);}
        StringBuilder logger = null;
        if(XLog.isLoggable(XLog.FINEST)) {logger = new StringBuilder(512);}

        List<String> fields = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        Map.Entry<String, Object> e;

        for (Iterator<Map.Entry<String, Object>> it = preferences.entrySet().iterator(); it.hasNext();)
        {
            e = it.next();
            if (null != logger)
            {
                logger.append(e.getKey());
                logger.append(" maps to ");
                logger.append(e.getValue());
                logger.append(", ");
            }
            fields.add(e.getKey());
            values.add(e.getValue());
        }

        if (null != logger && logger.length() > 1)
        {
            logger.setLength(logger.length() - 2);
            if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "UpdateDevicePreference", "fromMap", 292, 0, logger.toString());}
        }

        // Map iteration order decides the field order in the record.
        return new UpdateDevicePreference(recordId, TSSDate.TSSDATE0, fields,
                                          values, devName);
    }

    /**
     * This constructor builds an UpdateDevicePreference action object based on
     * a previously built action object passed as parameter.
     */
    public UpdateDevicePreference(ActionObject ao)
    {
        super(ao);
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_UPDATE_RECORD, ActionConstants.ACTION_INSERT_RECORD); //"tssAction_UpdateDevicePreference"
        Assertion.isEqual(ao.getInfoTypeID(), ActionConstants.FIELD_TYPE_DEVICE_PREFERENCE_ID);
        Assertion.isEqual(ao.getFolderID(), -234L);

        StringBuilder logger = null;
        if(XLog.isLoggable(XLog.FINEST)) {logger = new StringBuilder(512);}

        // Rebuilds the lookup table from the pairs stored in the action object, skipping entries
        // with no name.
        int fields = getBothCount();

        for (int ii = 0; ii < fields; ii++)
        {
            String fieldName = getFieldName(ii);
            if (null != logger)
            {
                logger.append(fieldName);
                logger.append('=');
                logger.append(secondElementAt(ii));
                logger.append(", ");
            }
            if (fieldName != null)
                putInTable(fieldName, secondElementAt(ii).toString());
        }
        if (null != logger && logger.length() > 1)
        {
            logger.setLength(logger.length() - 2);
            if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "UpdateDevicePreference", "<init>", 356, 0, logger.toString());}
        }
    }

    /**
     * This constructor builds an UpdateDevicePreference action object based on
     * a previously built action object and sets the device name.
     */
    public UpdateDevicePreference(ActionObject ao, String devName)
    {
        this(ao);
        // Adds the name after the table is loaded; if the stored name already matches,
        // setFieldValue adds no second pair.
        setFieldValue("!DEVNAME", devName);
    }

    /**
     * Builds up a blank action object for the given record id
     */
    public UpdateDevicePreference(DeviceRecordID devRecID, TSSDate timestamp, String devName)
    {
        super(ActionConstants.ACTION_UPDATE_RECORD, // "tssAction_UpdateDevicePreference"
               devRecID, timestamp, new ArrayList(),
               new ArrayList(), -234, // "tssFolder_DeviceData"
               -253 // "tssInfoType_Preference"
               );
        setFieldValue("!DEVNAME", devName);
    }

    /**
     * puts the name and value pair into this Update action object's field/value
     * table
     */
    private void putInTable(String fieldName, String fieldValue)
    {
        synchronized (m_valuePairs)
        {
            // The first "!DEVNAME" stored wins, and later ones are dropped without a word.
            if ((m_valuePairs.containsKey("!DEVNAME"))
                && (fieldName.equals("!DEVNAME")))
                return;

            // Other fields are overwritten, so the latest value wins.
            m_valuePairs.put(fieldName, new RawValue(fieldValue));
        }
    }

    /**
     * puts the name and value pair into this Update action object's field/value
     * table
     */
    private void putInTable(String fieldName, RawValue fieldValue)
    {
        // Same first-wins rule for "!DEVNAME", but overwriting any other field triggers a
        // duplicate assertion, which is only logged.
        boolean isNew;
        Object orig = null;
        synchronized (m_valuePairs)
        {
            if ((m_valuePairs.containsKey("!DEVNAME"))
                && (fieldName.equals("!DEVNAME")))
                return;

            orig = m_valuePairs.put(fieldName, fieldValue);
            isNew = orig == null;
        }
        try
        {
            Assertion.exprIsTrue(
                    isNew,
                    "Duplicate value set for UpdateDevicePreference field=" + fieldName + ";recid="
                    + getActionObject().getRecordID());
        }
        catch ( AssertionException ae )
        {
            if(XLog.isLoggable(XLog.SEVERE)) {XLog.zIMPLerror("com.pelrara.sync.TSS.Action", "UpdateDevicePreference", "putInTable", 430, 0, ae);}
        }
    }

    /**
     * adds a name and string value to this record
     */
    public final void setFieldValue(String fieldName, String fieldValue)
    {
        Assertion.isNotNull(fieldName);
        Assertion.isNotNull(fieldValue);
        putInTable(fieldName, fieldValue);
        // Skips adding a second "!DEVNAME" pair when the record already holds that same name.
        if((fieldName.equals("!DEVNAME")) && (findFieldValue("!DEVNAME") != null) && (findFieldValue("!DEVNAME").toString().equals(fieldValue)))
            return;
        addFieldPair(fieldName, new RawValue(fieldValue));
    }

    /**
     * adds a name and RawValue value to this record
     */
    public final void setFieldValue(String fieldName, RawValue fieldValue)
    {
        Assertion.isNotNull(fieldName);
        Assertion.isNotNull(fieldValue);
        putInTable(fieldName, fieldValue);
        addFieldPair(fieldName, fieldValue);
    }

    /**
     * sets a value for a field only if it was not already set
     * @param fieldName the field to check and set
     * @param fieldValue the value to set
     */
    public final void setFieldValueIfMissing(String fieldName, RawValue fieldValue)
    {
        synchronized(m_valuePairs)
        {
            // Holds the table lock across the check and the set, so two callers can't both see the
            // field as missing.
            if(m_valuePairs.get(fieldName) == null)
                setFieldValue(fieldName, fieldValue);
        }
    }

    /**
     * First removes any existing value/object mapping before adding the value
     * specified
     */
    public void updateFieldValue(String fieldName, RawValue fieldValue)
    {
        synchronized(m_valuePairs)
        {
            // Removing first stops the RawValue putInTable from flagging a duplicate; the old pair
            // stays in the record's field lists.
            if(m_valuePairs.get(fieldName) != null)
                m_valuePairs.remove(fieldName);
            setFieldValue(fieldName, fieldValue);
        }
    }

    /**
     * gets a string value corresponding to the name
     */
    public final String getFieldValue(String aName)
    {
        synchronized (m_valuePairs)
        {
            RawValue rawValue = m_valuePairs.get(aName);
            // Order of lookup is stored value, then default, then "".
            if (null == rawValue)
            {
                // see if we have a default entry
                initDefaults();
                String value = s_defaults.get(aName);

                if (null != value)
                {
                    return value;
                }
                // If there is no default value, return a blank string
                value = "";

                return value;
            }

            return rawValue.toString();
        }
    }

    public final void putFieldValuesToAO(String aFieldName,
                                         ActionView anAo)
    {

      synchronized (m_valuePairs)
      {
          Iterator<String> iter = m_valuePairs.keySet().iterator();
          while (iter.hasNext())
          {
              String name = iter.next();
              // Matches any name that contains aFieldName, not only exact names; map order sets
              // the output order.
              if (name.indexOf(aFieldName) > -1)
              {
                  RawValue fieldValue = m_valuePairs.get(name);
                  anAo.addFirstElement(name);
                  anAo.addSecondElement(fieldValue);
              }
          }
      }
    }

    /**
     * returns a ArrayList of all preferences where the arguments string is a sub
     * string of the preference name
     */
    public List<String> getFieldsByCommonName(String aName)
    {
        StringBuilder logger = null;
        // Only prefixes match here; the values are what is returned, not the field names.
        if(XLog.isLoggable(XLog.FINEST)) {logger = new StringBuilder(512); logger.append("Adding fields: ");}
        ArrayList<String> resp = new ArrayList<String>();

        synchronized (m_valuePairs)
        {
            Iterator<String> iter = m_valuePairs.keySet().iterator();
            while (iter.hasNext())
            {
                String name = iter.next();
                if (name.indexOf(aName) > -1)
                {
                    RawValue fieldValue = m_valuePairs.get(name);
                    if (null != logger)
                    {
                        logger.append(fieldValue.toString());
                        logger.append(", ");
                    }
                    resp.add(fieldValue.toString());
                }
            }
        }

        if (null != logger)
        {
            // With no matches this trims the two characters of the "Adding fields: " prefix
            // instead of a separator.
            logger.setLength(logger.length() - 2); // trim off the last ", "
            if(XLog.isLoggable(XLog.FINEST)) {XLog.zIMPLfinest("com.pelrara.sync.TSS.Action", "UpdateDevicePreference", "getFieldsByCommonName", 595, 0, logger.toString());}
        }
        return resp;
    }

    /**
     * Synchronized on the class so the defaults are built only once even when called from many
     * threads.
     */
    private static synchronized void initDefaults()
    {
        if (null != s_defaults)
            return;

        s_defaults = new HashMap<String, String>();

        s_defaults.put("!sync_LogDuration", "30");
        s_defaults.put("!sync_LogNumber", "20");
        s_defaults.put("!sync_LogDetail", "1");
        s_defaults.put("!sync_direction", SYNCHRONIZE);
        s_defaults.put("!sync_conflict", TIME_BASED);
        s_defaults.put("!sync_SyncCon", "false");
        s_defaults.put("!sync_SyncCal", "false");
        s_defaults.put("!sync_SyncTas", "false");
        s_defaults.put("!sync_SyncNot", "false");
        s_defaults.put("!sync_SyncPre", "false");
    }

    /**
     * Returns an UpdateDevicePreference object holding only the device name;
     * other preferences fall back to their defaults in getFieldValue
     *
     * @param devID
     *            The device ID to put into the returned preference object
     * @return Instance of UpdateDevicePreference object with default prefs
     */
    public static UpdateDevicePreference getDefaultUpdateDevicePreference(String devID)
    {
        // Holds only the device name, so getFieldValue answers every other preference from
        // s_defaults.
        return new UpdateDevicePreference(new DeviceRecordID(), TSSDate.TSSDATE0, devID);
    }
}

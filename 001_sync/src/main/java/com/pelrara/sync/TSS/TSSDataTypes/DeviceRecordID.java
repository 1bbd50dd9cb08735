/*
 * Wraps a record identifier as an immutable string. A numeric id is stored in decimal form, so new
 * DeviceRecordID(42) and new DeviceRecordID("42") are equal and hash alike.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

import java.io.Serializable;

/**
 * Identifies a distinct item on a device.
 */
public class DeviceRecordID implements Serializable
{
    private static final long serialVersionUID = 8660138865694680921L;
    
    private final String m_recordID;

    /**
     * Standard constructor.
     * @param recordID identifying this record on a device
     */
    public DeviceRecordID(long recordID)
    {
        m_recordID = String.valueOf(recordID);
    }
    
    public DeviceRecordID(String recordString)
    {        
        m_recordID = recordString;
    }
    
    public DeviceRecordID()
    {
        this(0l);
    }

    /**
     * Both equality and the hash use only the string, which keeps the two consistent for use as
     * map or set keys.
     */
    @Override
	public final boolean equals(Object recordID)
    {
        return recordID instanceof DeviceRecordID
            && m_recordID.equals(((DeviceRecordID)recordID).m_recordID);
    }

    @Override
	public final int hashCode()
    {
        return m_recordID.hashCode();
    }
    
    public final String getValue()
    { 
        return m_recordID;
    }

    /**
     * Parses the string back to a long. Non-numeric or out-of-range text, such as "abc", is
     * reported as IRecordIDStringTooLongException instead of NumberFormatException.
     */
    public final long getLongValue() throws IRecordIDStringTooLongException
    {
        try 
        {
            return Long.parseLong(m_recordID);
        }
        catch(NumberFormatException nfe)
        {
            throw new IRecordIDStringTooLongException("Device RecordID " + m_recordID + " is not a long value.");
        }
    }
    
    @Override
	public final String toString()
    {
        return m_recordID;
    }
}

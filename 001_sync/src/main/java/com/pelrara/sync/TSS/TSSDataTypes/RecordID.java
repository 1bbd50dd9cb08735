/*
 * Holds a record identifier as an immutable long and gives it value-based equality, hashing and a
 * decimal string form, which subclasses inherit unchanged.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

import java.io.Serializable;

/**
 * RecordID - parent class of record IDs
 */
public abstract class RecordID implements Serializable
{
	private static final long serialVersionUID = 5185975152235618871L;
	private final long m_recordID;
		
	public RecordID(long recordID)
	{
		m_recordID = recordID;
	}

    public RecordID(String recordString)
    {
        m_recordID = Long.parseLong(recordString);
    }

    public RecordID()
    {
        this(0);
    }

    @Override
    public final boolean equals(Object o)
    {
        // Any two RecordID subclasses with the same number compare equal, since only the RecordID
        // type is checked.
        return (o instanceof RecordID) && (this.m_recordID == ((RecordID) o).m_recordID);
    }

    public final long getValue()
    {
        return m_recordID;
    }

    @Override
    public final int hashCode()
    {
        // Keeps only the low 32 bits, so 4294967301 and 5 both hash to 5.
        return (int) m_recordID;
    }

    public final String toString()
    {
        return String.valueOf(m_recordID);
    }
    
}

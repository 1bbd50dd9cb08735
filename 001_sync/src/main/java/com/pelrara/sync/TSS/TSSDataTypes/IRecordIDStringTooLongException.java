package com.pelrara.sync.TSS.TSSDataTypes;

/**
 * An exception indicating a RecordID string cannot be used as a value of that RecordID
 * class
 */
public final class IRecordIDStringTooLongException extends Exception
{
    private static final long serialVersionUID = 2862802562614944056L;

    public IRecordIDStringTooLongException()
    {
        super();
    }

    public IRecordIDStringTooLongException(String string)
    {
        super(string);
    }

}

package com.pelrara.sync.caf;

public class SyncTypeNotSupportedException extends CAFException
{
    private static final long serialVersionUID = 113774616248615260L;

    /**
     * Constructor
     * 
     */
    public SyncTypeNotSupportedException(String msg, int dataType)
    {
        super(msg);
        // Keeps the unsupported data type so the handler can read it back through getDataType.
        cafDataType = dataType;
    }

    /**
     * Get the data type
     * 
     * @return The data type of the exception
     */
    public int getDataType()
    {
        return cafDataType;
    }

    protected int cafDataType;
}

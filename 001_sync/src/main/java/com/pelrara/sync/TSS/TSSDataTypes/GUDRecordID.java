package com.pelrara.sync.TSS.TSSDataTypes;

/**
 *  This is the GUD record ID.
 */
public class GUDRecordID extends RecordID
{
    private static final long serialVersionUID = 5938888294140643287L;

    /** Create a GUDRecordID for the given GUD ID */
    public GUDRecordID(long recordID)
    {
        super(recordID);
    }

    /** Create a GUDRecordID for GUD ID 0. */
    public GUDRecordID()
    {
        super(0l);
    }
    
    /** Create a GUDRecordID for the given record ID string. */
   public GUDRecordID(String recordID)
   {
       super(recordID);
   }

}

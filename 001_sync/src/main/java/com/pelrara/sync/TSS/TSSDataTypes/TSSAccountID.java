package com.pelrara.sync.TSS.TSSDataTypes;

/**
 * class TSSAccountID is the 'account' record ID
 */
public final class TSSAccountID extends GUDRecordID
{
	private static final long serialVersionUID = -313243376794820212L;

	public TSSAccountID(long recordID)
	{
		super(recordID);
	}	

    public TSSAccountID()
    {
        // The no-argument form yields an account ID whose value is 0.
        this(0);
    }

}

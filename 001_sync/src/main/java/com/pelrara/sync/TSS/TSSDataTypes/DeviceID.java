/*
 * A RecordID assigned by a device, built from a long or a string; the no-argument form uses 0.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

/**
 * An identifier assigned by some device.
 */
public final class DeviceID extends RecordID
{
    private static final long serialVersionUID = -7407064056655838516L;

    public DeviceID(long recordID)
    {
        super(recordID);
    }

    public DeviceID(String recordID)
    {
        super(recordID);
    }

    public DeviceID()
    {
        this(0l);
    }

}

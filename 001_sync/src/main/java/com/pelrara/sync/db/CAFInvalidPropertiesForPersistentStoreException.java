package com.pelrara.sync.db;

/**
 * Narrows invalid properties to those given for the persistent store, so callers can catch either
 * level.
 */
public class CAFInvalidPropertiesForPersistentStoreException extends CAFInvalidPropertiesException
{
    private static final long serialVersionUID = -8312269987798041698L;

    /**
     * Constructor.
     * @param  desc a description of the error that occurred
     */
    public CAFInvalidPropertiesForPersistentStoreException(String desc)
    {
        super(desc);
    }
}

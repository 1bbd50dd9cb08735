package com.pelrara.sync.db;

import com.pelrara.sync.caf.CAFException;

/**
 * Thrown when a component detects that it's in an invalid
 * state.  CAF components are often in invalid states while
 * they're first being initialized, and during the start()
 * methods they are often temporarily in invalid states while
 * they're sorting themselves out.
 *
 */
public class CAFInvalidComponentStateException extends CAFException
{
    /**
     * Serialization identifier, to be kept stable while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 7054300715699225871L;

    /**
     * Constructor.
     * @param  desc a description of the error that occurred
     */
    public CAFInvalidComponentStateException(String desc)
    {
        // Each CAF component exception in this package carries only a description.
        super(desc);
    }
}

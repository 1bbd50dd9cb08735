package com.pelrara.sync.caf;

import java.io.IOException;

/**
 * Used to report URI problems.
 */

public class MalformedURIException
    extends IOException
{
	/**
	 * Extends IOException so that callers can handle it alongside other I/O failures.
	 */
	private static final long serialVersionUID = -345066848042849633L;
    /**
     * Constructor using a fixed message string
     * @param p_msg the fixed message string
     */
    public MalformedURIException( String p_msg )
    {
        super( p_msg );
    }

    public MalformedURIException( Exception ex )
    {
    	// Wraps the cause, which then supplies the message.
    	super( ex );
    }
}

package com.pelrara.sync.caf.auth;

/**
 * Exception to indicate problems with authorization to NTS sync user.
 *
 *
 */
public class NTSAuthException extends Exception {

    /**
     * Fixed serial version for compatibility of serialized instances.
     */
    private static final long serialVersionUID = -8588310919414835749L;
    private final int status;
    private final Object[] msgInserts;

    /**
     * Constructor for NTSAuthException.
     *
     * @param msgId String passed to output to caller
     * @param inserts Object[] to fill with holes in message parameter
     * @param statusCode int status code
     */
    public NTSAuthException(String msgId, Object[] inserts, int statusCode) {

        // The superclass message holds the message id, not resolved text; the inserts fill its
        // parameters.
        super(msgId);
        status = statusCode;
        // The inserts array is kept as given, not copied, so later changes by the caller show
        // through getInserts.
        msgInserts = inserts;
    }

    public int getStatusCode() {

        return status;
    }

    public Object[] getInserts() {

        return msgInserts;
    }

    @Override
    public String toString()
    // < action >
    // Return exception based message and field info provided with exception
    // </action>
    {

        // The status prints in hex, for example 255 prints as "ff". The inserts array prints by
        // its default array form, not its contents.
        return getClass().getName() + " - " + getMessage() + "status(" + Integer.toHexString(status) + ") + inserts(" + msgInserts + ")";
    }

} // end public class NTSAuthException

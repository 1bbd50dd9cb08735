package com.pelrara.sync.caf.admin;

/**
 * The SystemErrorListener interface.
 *
 *
 */
public interface SystemErrorListener {

    /** Method to alert of system error - passes component type, detail info, severity and errorcode
     */
    // < action >
    // Announce a system error
    // < /action >
    public void announceSystemError(short targetComponentTypeID, String componentName, String errorCategory, short severityLevel, short errorCode);

} // end public interface SystemErrorListener

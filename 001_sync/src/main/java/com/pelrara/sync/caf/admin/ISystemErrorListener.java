package com.pelrara.sync.caf.admin;

/**
 * Callback for system admin error alert.
 *
 *
 */
public interface ISystemErrorListener
{

    /**
     * Method to announce error. This method should announce the error and provide data on the sending component and the error category
     *
     * @param componentName
     * @param errorCategory
     * @param errorString - text description of error
     * @param severityLevel - severity of error
     * @param errorCode
     */
    // < action >
    // perform desired actions upon system error occurrence
    // < /action >
    public void announceSystemError(String componentName, String errorCategory, String errorString, short severityLevel, short errorCode);

} // end public interface ISystemErrorListener

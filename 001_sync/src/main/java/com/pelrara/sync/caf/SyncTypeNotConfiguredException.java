package com.pelrara.sync.caf;

/**
 * A SyncTypeNotConfiguredException is used to indicate the requested Admin CAF class 
 * has not been configured.
 */
public class SyncTypeNotConfiguredException extends CAFException {
    private static final long serialVersionUID = -848503351853482258L;
    
    /**
     * Construct a SyncTypeNotConfiguredException with a detail message.
     *
     * @param  s  The detail message.
     * @param  dataType  The data type that causes the error.
     * @param  wrapException  The cause.
     */
    public SyncTypeNotConfiguredException(String s, int dataType, Exception wrapException) {
        super(s, wrapException);
        // Records which data type was not configured, so callers can report or branch on it apart
        // from the message.
        this.cafDataType = dataType;
    }

    /**
     * Get the data type
     *
     * @return  The data type of the exception
     */   
    public int getDataType() {
        return this.cafDataType;
    }

    protected int cafDataType;
}

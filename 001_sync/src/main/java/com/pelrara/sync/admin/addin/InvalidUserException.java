package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.DominoDBInfo;

/**
 * Exception to throw when a mailfile should not be used.
 * This may be because of either a temporary or permanent error.
 * The type will indicate which.
 *
 */
public class InvalidUserException extends Exception {

    /**
     * Fixed serial version so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -6999486597084031784L;

    ///////////////////////////////////////////////////////////////////////////////
    // Error (or warning?) numbers
    ///////////////////////////////////////////////////////////////////////////////
    public static final int BAD_USER_NOERROR = 0;
    /**
     * Codes below 100 are warnings or soft conditions; 100 and up are raised by the Traveler
     * server; 1000 is an internal error.
     */
    public static final int BAD_USER_NO_UNREAD_REPLICATION = 10;
    public static final int BAD_USER_ACL_WITH_DIFFERENT_NAME = 11;
    public static final int BAD_USER_SAC_OFFENDERBLOCK = 12;

    ///////////////////////////////////////////////////////////////////////////////
    // Errors thrown from TravelerServer
    ///////////////////////////////////////////////////////////////////////////////
    public static final int BAD_USER_ERROR_INIT_THREAD = 100;
    public static final int BAD_USER_ERROR_CREATE_SESSION = 101;
    public static final int BAD_USER_ERROR_OPEN_DATABASE = 102;
    public static final int BAD_USER_ERROR_DB_QUOTA = 103;
    public static final int BAD_USER_ERROR_CHECK_ADMIN_ACL = 104;
    public static final int BAD_USER_ERROR_CHECK_USER_ACL = 105;
    public static final int BAD_USER_ERROR_DOWN_LEVEL_DOMIN0 = 106;
    public static final int BAD_USER_ERROR_DOWN_LEVEL_IGNORED = 107;
    public static final int BAD_USER_ERROR_DB_COMPACTING = 108;

    public static final int BAD_USER_ERROR_INTERNAL_ERROR = 1000;

    private final int errorType;
    private DominoDBInfo dbInfo = null;  
    /**
     * Stays "unknown" unless a non-empty server name is passed to the first constructor.
     */
    private String travelerServerName = "unknown"; //$NON-NLS-1$
    
    /**
     * @param message is the reason why the user is not valid.
     * @param newErrorType is the one of the BAD_USER_* error types.
     * @param database is the DB connection info of the maibox that was unsuccessfully opened.
     * @param travelerServerName is the name of the server that originally had
     * trouble opening the given user's mail file
     */
    public InvalidUserException(String message, int newErrorType, DominoDBInfo database,
            String travelerServerName) {
        super(message);
        this.errorType = newErrorType;
        // Note that we do not clone the database here.
        this.dbInfo = database;
        if (null != travelerServerName && travelerServerName.length() > 0) { 
            this.travelerServerName = travelerServerName;
        }
    }
    
    /**
     * This form leaves the database info null and the server name "unknown".
     */
    public InvalidUserException(String message, int newErrorType, Throwable throwable) {
        super(message, throwable);
        this.errorType = newErrorType;
    }
    
    public int getErrorType() {
        return errorType;
    }
    
    public DominoDBInfo getDbInfo() {
        return dbInfo;
    }
    public String getTravelerServerName() {
        return this.travelerServerName;
    }
}

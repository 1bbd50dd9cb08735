package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.util.Stats;

import java.sql.SQLException;

/**
 * An exception thrown by persistence helper classes, wraps exceptions thrown while
 * communicating with the data base.
 */
public class PersistenceException extends SQLException {
	private static final long serialVersionUID = -7897566622390289762L;

	// Error code taken from the wrapped SQLException, -1 if there is none.
	private final int sqlErrorCode;
	
	// SQL state taken from the wrapped SQLException, null if there is none.
	private final String sqlState;
	
	/**
	 * Exception with no message
	 */
	public PersistenceException() {
		super();
		// -1 marks that no SQL error code is available.
		sqlErrorCode = -1;
		sqlState = null;
	}

	/**
	 * Exception with optional message and a cause.
	 * @param message optional message
	 * @param cause original cause of the exception
	 */
	public PersistenceException(String message, Throwable cause) {
		super(message,cause);
		sqlErrorCode = -1;
		sqlState = null;
	}
	
	/**
	 * Exception with optional message. Takes the SQL state and error code from the 
	 * cause and adds them to the message.
	 * @param message optional message
	 * @param cause original cause of the exception, must be a SQLException.
	 * @throws NullPointerException if the cause is null
	 */
	public PersistenceException(String message, SQLException cause) {
		// A blank message is replaced by the cause's text, so the result might read "<cause>
		// (SQLState: 23505 ErrorCode: -803)".
		super(String.format("%s (SQLState: %s ErrorCode: %d)",StringUtil.isBasicallyEmpty(message) ? cause.toString() : message, cause.getSQLState(), cause.getErrorCode()), cause);
		sqlErrorCode = cause.getErrorCode();
		sqlState = cause.getSQLState();
	}
	
	/**
	 * Exception with optional message
	 * @param message optional message
	 */
	public PersistenceException(String message) {
		super(message);
		sqlState = null;
		sqlErrorCode = -1;
	}

	/**
	 * Exception with a different exception cause
	 * @param cause original exception
	 */
	public PersistenceException(Throwable cause) {
		super(cause);
		sqlState = null;
		sqlErrorCode = -1;
	}

	/**
	 * Exception with a different exception cause
	 * @param cause original exception
	 */
	public PersistenceException(SQLException cause) {
		// The cast to SQLException selects the constructor that records the state and error code,
		// not the plain Throwable one.
		this(null, cause);
	}

	@Override
    public int getErrorCode() {
		return sqlErrorCode;
	}
	
	/**
	 * Gets the SQL state, if one is available.
	 * @return the SQL state
	 */
	public String getSqlState() {
	    return sqlState;
	}

	/**
	 * Is the exception for a key that was already there?
	 * @return true if so, false if not
	 */
	public boolean isDuplicateKeyException() {
		return isDuplicateKeyException(sqlState, sqlErrorCode);
	}
	
    /**
     * Is the exception for a key that was already there?
     * @param sqlErrorCode error code
     * @param sqlState custom SQL state string
     * @return true if so, false if not
     */
    public static boolean isDuplicateKeyException(String sqlState, int sqlErrorCode) {
        boolean bIsDuplicate = false;
        if (TransactionManager.isCloudscape()) { 
            bIsDuplicate = ("23505".equalsIgnoreCase(sqlState) && (sqlErrorCode == 20000));
        } else if (TransactionManager.isDB2()) {
            bIsDuplicate = ("23505".equalsIgnoreCase(sqlState) && (sqlErrorCode == -803));
        } else if (TransactionManager.isSqlServer()) {
            bIsDuplicate = ("23000".equalsIgnoreCase(sqlState) && (sqlErrorCode == 2627));
        } else if (TransactionManager.isMySQL()) {
            bIsDuplicate = ("23000".equalsIgnoreCase(sqlState) && (sqlErrorCode == 1022));
        }
        if (bIsDuplicate) {
            // Every positive check increments the counter, so calling this twice for one exception
            // counts it twice.
            Stats.inc("DB.Duplicate.Key");
        }
        return bIsDuplicate;
    }
}

/*
 * Inserts a short device row (username, device id, account id, organization id, internet email)
 * with a registration time computed by the database; columns not listed take their table defaults.
 * getSqlString picks one of four texts by database type and setParameters binds the five values in
 * column order. Static execute and executeEnterpriseMigration overloads each build and run one
 * instance, the migration ones with an EnterpriseMigrationStatementExecutor installed as the
 * thread default only for that call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
    This query inserts a device record about a device belonging to a specified organization.
 */

public final class AddNewDeviceRecord extends AbstractUpdateStatement {

    /**
     * DB2: CURRENT TIMESTAMP minus CURRENT TIMEZONE gives UTC for REGISTRATION_TIME.
     */
    private static final String s_SQLDB2 =
        "INSERT INTO device (USERNAME,DEVICEID,ACCOUNT_ID,ORGID,EMAIL_INTERNET,REGISTRATION_TIME)VALUES(?,?,?,?,?,current timestamp - current timezone)";

    /**
     * SQL Server: GETUTCDATE() gives the UTC registration time.
     */
    private static final String s_SQLServer =
        "INSERT INTO device (USERNAME,DEVICEID,ACCOUNT_ID,ORGID,EMAIL_INTERNET,REGISTRATION_TIME)VALUES(?,?,?,?,?,GETUTCDATE())";

    /**
     * Cloudscape: CURRENT TIMESTAMP without adjustment, so this form stores server local time
     * rather than UTC.
     */
    private static final String s_SQLCloudscape =
        "INSERT INTO device (USERNAME,DEVICEID,ACCOUNT_ID,ORGID,EMAIL_INTERNET,REGISTRATION_TIME)VALUES(?,?,?,?,?,current timestamp)";

	/**
	 * MySQL: UTC_TIMESTAMP(6) gives UTC with microsecond precision.
	 */
	private static final String s_MySQL =
		"INSERT INTO device (USERNAME,DEVICEID,ACCOUNT_ID,ORGID,EMAIL_INTERNET,REGISTRATION_TIME)VALUES(?,?,?,?,?,UTC_TIMESTAMP(6))";
    
	private static final String tableName = "" + SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(DEVICE)(" +
        "username,deviceid,account_id,orgID,email_internet,registration_time)VALUES(?,?,?,?,?,@sysdateutc)");

    /**
     * Bind values in placeholder order 1 to 5, fixed at construction.
     */
    private final String m_username;
    private final String m_device_id;
    private final long m_account_id;
    private final long m_orgID;
    private final String m_email;

    /**
     * Checks run in the order SQL Server, MySQL, Cloudscape; any other database type gets the DB2
     * text.
     */
    public String getSqlString() {
        if(isSQLServer()){
            return s_SQLServer;
        } else if(isMySQL()){
            return s_MySQL;
        } else {
            return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
        }
    }

    /**
     * Returns the int from executeStatement unchanged.
     */
    public static int execute(String username, String device_id, long account_id, long orgID, String email)
    throws PersistenceException {
        AddNewDeviceRecord q = new AddNewDeviceRecord(
                        username, device_id, account_id, orgID, email);
        return q.executeStatement(false,true);
    }
    
    /** Migration with enterprise DB: update addNewDeviceRecord requires the following overload:
     */
    public static int executeEnterpriseMigration(String username, String device_id, long account_id, long orgID, String email)
    throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        // Created after the executer swap, so the insert runs under the migration executer.
        AddNewDeviceRecord q = new AddNewDeviceRecord(
                        username, device_id, account_id, orgID, email);
        
        // The finally resets the thread's default executer whether the insert returns or throws.
        try{
            return q.executeStatement(false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(String username, String device_id, long account_id, long orgID, String email, ISQLExceptionFilter filter)
    throws PersistenceException {
        // Filter variant: the filter goes to executeStatement with the same two flags.
        AddNewDeviceRecord q = new AddNewDeviceRecord(
                        username, device_id, account_id, orgID, email);
        return q.executeStatement(filter, false, true);
    }
    
    /** Migration with enterprise DB: update addNewDeviceRecord requires the following overload:
     */
    public static int executeEnterpriseMigration(String username, String device_id, long account_id, long orgID, String email, ISQLExceptionFilter filter)
    throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        AddNewDeviceRecord q = new AddNewDeviceRecord(
                        username, device_id, account_id, orgID, email);
        
        try{
            return q.executeStatement(filter, false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Arguments are stored as given with no checks, so nulls pass through to the bind calls.
     */
    public AddNewDeviceRecord(String username, String device_id, long account_id, long orgID, String email) {
		m_username = username;
        m_device_id = device_id;
        m_account_id = account_id;
        m_orgID = orgID;
        m_email = email;
    }

    /**
     * Index 1 is USERNAME, 2 DEVICEID, 3 ACCOUNT_ID, 4 ORGID and 5 EMAIL_INTERNET; changing the
     * column list means changing these indexes with it.
     */
    protected void setParameters(PreparedStatement statement)
    throws SQLException {
        statement.setString(1, m_username);
        statement.setString(2, m_device_id);
        statement.setLong(3, m_account_id);
        statement.setLong(4, m_orgID);
        statement.setString(5, m_email);
    }
}

/*
 * Inserts one device row from ten caller-supplied values plus a registration time that the
 * database computes, as UTC on three database types and as local server time on Cloudscape.
 * getSqlString picks among four statements that differ only in that last expression, using the
 * inherited database-type checks, and setParameters binds the ten values in column order. Static
 * execute and executeEnterpriseMigration overloads each build a single instance and run it; the
 * migration ones do so under an EnterpriseMigrationStatementExecutor that is reset in a finally
 * block.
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

public final class AddNewDeviceAccounts extends AbstractUpdateStatement {

    /**
     * DB2 form: subtracting CURRENT TIMEZONE from CURRENT TIMESTAMP turns the server's local time
     * into UTC for REGISTRATION_TIME.
     */
    private static final String s_SQLDB2 =
        "INSERT INTO device (DEVICEID,DEVICE_PROVIDER,DEVICE_TYPE,DEVICE_LEVEL,SECPOLICYLEVEL,WIPESUPPORTED,"
        + "ACCOUNT_ID,USERNAME,LASTSYNCTIME,ORGID,REGISTRATION_TIME)"
        + "VALUES(?,?,?,?,?,?,?,?,?,?,current timestamp - current timezone)";
        
    /**
     * SQL Server form, using GETUTCDATE() for the UTC registration time.
     */
    private static final String s_SQLServer =
        "INSERT INTO device (DEVICEID,DEVICE_PROVIDER,DEVICE_TYPE,DEVICE_LEVEL,SECPOLICYLEVEL,WIPESUPPORTED,"
        + "ACCOUNT_ID,USERNAME,LASTSYNCTIME,ORGID,REGISTRATION_TIME)"
        + "VALUES(?,?,?,?,?,?,?,?,?,?,GETUTCDATE())";

    /**
     * Cloudscape form: CURRENT TIMESTAMP is stored with no timezone adjustment, so unlike the
     * other three forms the value is server local time.
     */
    private static final String s_SQLCloudscape =
        "INSERT INTO device (DEVICEID,DEVICE_PROVIDER,DEVICE_TYPE,DEVICE_LEVEL,SECPOLICYLEVEL,WIPESUPPORTED,"
        + "ACCOUNT_ID,USERNAME,LASTSYNCTIME,ORGID,REGISTRATION_TIME)"
        + "VALUES(?,?,?,?,?,?,?,?,?,?,current timestamp)";

	/**
	 * MySQL form; UTC_TIMESTAMP(6) gives UTC with microsecond precision.
	 */
	private static final String s_MySQL =
        "INSERT INTO device (DEVICEID,DEVICE_PROVIDER,DEVICE_TYPE,DEVICE_LEVEL,SECPOLICYLEVEL,WIPESUPPORTED,"
        + "ACCOUNT_ID,USERNAME,LASTSYNCTIME,ORGID,REGISTRATION_TIME)"
        + "VALUES(?,?,?,?,?,?,?,?,?,?,UTC_TIMESTAMP(6))";
    
	private static final String tableName = "" + SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(DEVICE)(" + 
        "deviceid,device_provider,device_type,device_level,secPolicyLevel,wipeSupported,account_id,username,lastSyncTime,orgID,registration_time)" + 
        "VALUES(?,?,?,?,?,?,?,?,?,?,@sysdateutc)");

    /**
     * The ten bind values, kept unchanged from construction; their declaration order matches
     * placeholders 1 through 10.
     */
    private final String m_device_id;
    private final String m_device_provider;
    private final String m_device_type;
    private final String m_device_level;
    private final String m_secpolicy_level;
    private final String m_wipe_supported;
    private final long m_account_id;
    private final String m_user_name;
    private final long m_lastsync_time;
    private final long m_orgID;

    /**
     * SQL Server is tested first, then MySQL, then Cloudscape; any other database type falls
     * through to the DB2 text, so an unrecognized type gets the DB2 timezone arithmetic.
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
     * Builds one instance with the arguments in constructor order and returns the int from
     * executeStatement unchanged.
     */
    public static int execute(String device_id, String device_provider, String device_type, String device_level, 
    							String secpolicy_level, String wipe_supported, long account_id, 
    							String user_name, long lastsync_time, long orgID)
    throws PersistenceException {
        AddNewDeviceAccounts q = new AddNewDeviceAccounts(
        		device_id, device_provider, device_type, device_level, secpolicy_level, wipe_supported, account_id, user_name, lastsync_time, orgID);
        return q.executeStatement(false,true);
    }
    
    /** Migration with enterprise DB: update addNewDeviceAccounts requires the following overload:
     */
    public static int executeEnterpriseMigration(String device_id, String device_provider, String device_type, String device_level,
    											 String secpolicy_level, String wipe_supported,long account_id, 
    											 String user_name, long lastsync_time, long orgID)
    throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        // Constructed after the executer swap, so the insert runs under the migration executer.
        AddNewDeviceAccounts q = new AddNewDeviceAccounts(
        	        device_id, device_provider, device_type, device_level, secpolicy_level, wipe_supported, account_id, user_name, lastsync_time, orgID);
        
        // The reset in finally runs whether the insert returns or throws, so the thread does not
        // keep the migration executer for later statements.
        try{
            return q.executeStatement(false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(String device_id, String device_provider, String device_type, String device_level, 
							String secpolicy_level, String wipe_supported,long account_id, 
							String user_name, long lastsync_time, long orgID, ISQLExceptionFilter filter)
    throws PersistenceException {
        // Filter variant: same instance and flags, with the filter handed to executeStatement.
        AddNewDeviceAccounts q = new AddNewDeviceAccounts(
                        device_id, device_provider, device_type, device_level, secpolicy_level, wipe_supported, account_id, user_name, lastsync_time, orgID);
        return q.executeStatement(filter, false, true);
    }
    
    /** Migration with enterprise DB: update addNewDeviceAccounts requires the following overload:
     */
    public static int executeEnterpriseMigration(String device_id, String device_provider, String device_type, String device_level,
    											 String secpolicy_level, String wipe_supported,long account_id, 
    											 String user_name, long lastsync_time, long orgID, ISQLExceptionFilter filter)
    throws PersistenceException {
        //Set Statement Executer
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        AddNewDeviceAccounts q = new AddNewDeviceAccounts(
        	        device_id, device_provider, device_type, device_level, secpolicy_level, wipe_supported, account_id, user_name, lastsync_time, orgID);
        
        try{
            return q.executeStatement(filter, false, true);
        } finally {
            //Reset Statement Executer
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * No checks are made; null strings are stored as given and reach setString unchanged.
     */
    public AddNewDeviceAccounts(String device_id, String device_provider, String device_type, String device_level, 
    								String secpolicy_level, String wipe_supported, long account_id, 
    								String user_name, long lastsync_time, long orgID) {
		m_device_id = device_id;
        m_device_provider = device_provider;
        m_device_type = device_type;
        m_device_level = device_level;
        m_secpolicy_level = secpolicy_level;
        m_wipe_supported = wipe_supported;
        m_account_id = account_id;
        m_user_name = user_name;
        m_lastsync_time = lastsync_time;
        m_orgID = orgID;
    }

    /**
     * Binding order must match the column list, e.g. index 7 is ACCOUNT_ID and index 9 is
     * LASTSYNCTIME; reordering the columns or these calls without the other would write values
     * into the wrong columns.
     */
    protected void setParameters(PreparedStatement statement)
    throws SQLException {
        statement.setString(1, m_device_id);
        statement.setString(2, m_device_provider);
        statement.setString(3, m_device_type);
        statement.setString(4, m_device_level);
        statement.setString(5, m_secpolicy_level);
        statement.setString(6, m_wipe_supported);
        statement.setLong(7, m_account_id);
        statement.setString(8, m_user_name);
        // LASTSYNCTIME is bound as a plain long, not a timestamp; REGISTRATION_TIME has no
        // placeholder because each statement computes it.
        statement.setLong(9, m_lastsync_time);
        statement.setLong(10, m_orgID);
    }
}

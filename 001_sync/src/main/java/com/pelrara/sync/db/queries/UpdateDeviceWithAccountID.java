/*
 * Stores an account id on the device row selected by user name and device id, and has the database
 * set MOD_TIME in the same statement. The static helpers wrap construction and the inherited
 * executeStatement call; the migration overloads also install a thread-default
 * EnterpriseMigrationStatementExecutor around that call and reset it in a finally block. Unlike
 * the neighbouring device updates, the WHERE clause lists USERNAME before DEVICEID, and the
 * parameters and bindings follow that order.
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

public final class UpdateDeviceWithAccountID extends AbstractUpdateStatement
{

    private static final String s_SQLDB2 = "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=current timestamp - current timezone WHERE USERNAME=? AND DEVICEID=?";

    private static final String s_SQLServer = "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=GETUTCDATE() WHERE USERNAME=? AND DEVICEID=?";

    private static final String s_SQLCloudscape = "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=current timestamp WHERE USERNAME=? AND DEVICEID=?";

    private static final String s_MySQL = "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE USERNAME=? AND DEVICEID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET account_id=?,mod_time=@sysdateutc WHERE username=? AND deviceid=?");

    /**
     * Argument order is account id, user name, device id, matching the placeholder order. Passing
     * the device id second would match rows on the wrong column.
     */
    public static int execute(long account_id, String user_name, String deviceid) throws PersistenceException
    {
    	UpdateDeviceWithAccountID q = new UpdateDeviceWithAccountID(account_id, user_name, deviceid);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(long account_id, String user_name, String deviceid) throws PersistenceException
    {
        // Set here and reset in the finally, so the migration executer applies only to this one
        // statement even when it fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithAccountID q = new UpdateDeviceWithAccountID(account_id, user_name, deviceid);
        int ret = 0;
        try{
        	ret= q.executeStatement(false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Forwards the filter to executeStatement with the same two flags as the unfiltered overload.
     */
    public static int execute(long account_id, String user_name, String deviceid, ISQLExceptionFilter filter) throws PersistenceException
    {
    	UpdateDeviceWithAccountID q = new UpdateDeviceWithAccountID(account_id, user_name, deviceid);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(long account_id, String user_name, String deviceid, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithAccountID q = new UpdateDeviceWithAccountID(account_id, user_name, deviceid);
        int ret = 0;
        try{
        	ret =q.executeStatement(filter, false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * The account id is a long and is bound with setLong, so values beyond the int range keep
     * their full width.
     */
    private final long m_account_id;
    private final String m_user_name;
    private final String m_deviceid;

    public UpdateDeviceWithAccountID(long account_id, String user_name, String deviceid)
    {
        m_account_id = account_id;
        m_user_name = user_name;
        m_deviceid = deviceid;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Example: execute(7L, "u1", "d1") binds 7 to ACCOUNT_ID, "u1" to USERNAME and "d1" to
        // DEVICEID. The indices must stay aligned with the placeholders in all four dialect
        // strings.
        statement.setLong(1, m_account_id);
        statement.setString(2, m_user_name);
        statement.setString(3, m_deviceid);
    }

    @Override
    public String getSqlString()
    {
        // SQL Server and MySQL get their own UTC clock functions. Cloudscape takes current
        // timestamp as is. Anything else uses current timestamp minus current timezone to arrive
        // at UTC.
        if(isSQLServer())
            return "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=GETUTCDATE() WHERE USERNAME=? AND DEVICEID=?";
        if(isMySQL())
            return "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE USERNAME=? AND DEVICEID=?";
        else
            return isCloudscape() ? "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=current timestamp WHERE USERNAME=? AND DEVICEID=?" : "UPDATE device SET ACCOUNT_ID=?,MOD_TIME=current timestamp - current timezone WHERE USERNAME=? AND DEVICEID=?";
    }
}

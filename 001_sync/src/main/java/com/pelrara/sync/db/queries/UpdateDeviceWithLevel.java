/*
 * Changes DEVICE_LEVEL on one device row, keyed by device id and user name, and stamps MOD_TIME
 * with the database's current time in the same statement. Every static entry point constructs a
 * throwaway instance with the three values and calls the inherited executeStatement; the SQL comes
 * from getSqlString according to the active dialect and the values are bound by setParameters. The
 * executeEnterpriseMigration overloads route that one call through an
 * EnterpriseMigrationStatementExecutor set as the thread default, then reset it.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateDeviceWithLevel
    extends com.pelrara.sync.db.AbstractUpdateStatement
{
    /**
     * MOD_TIME is the only part that differs across dialects; on DB2 it becomes UTC by subtracting
     * current timezone from current timestamp.
     */
    private final static String s_SQLDB2 = "UPDATE device SET DEVICE_LEVEL=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_SQLServer = "UPDATE device SET DEVICE_LEVEL=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
    /**
     * No timezone conversion on Cloudscape, so this form records local server time.
     */
    private final static String s_SQLCloudscape = "UPDATE device SET DEVICE_LEVEL=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_MySQL = "UPDATE device SET DEVICE_LEVEL=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

    /**
     * Derived once from the dialect-neutral template of this update when the class is loaded.
     */
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET device_level=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    /**
     * The new level is passed as a String and stored unchanged; the row must match both device_id
     * and username.
     */
    public static int execute(java.lang.String device_level, java.lang.String device_id, java.lang.String username) throws PersistenceException
    {
        UpdateDeviceWithLevel q = new UpdateDeviceWithLevel(device_level, device_id, username);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String device_level, java.lang.String device_id, java.lang.String username) throws PersistenceException
    {
        // Because the executor is a per-thread default, the finally below resets it whether or not
        // the update throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithLevel q = new UpdateDeviceWithLevel(device_level, device_id, username);
        int ret;
        try{
            ret = q.executeStatement(false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Identical to the three-argument execute except that filter is passed to executeStatement.
     */
    public static int execute(java.lang.String device_level, java.lang.String device_id, java.lang.String username, ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateDeviceWithLevel q = new UpdateDeviceWithLevel(device_level, device_id, username);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String device_level, java.lang.String device_id, java.lang.String username, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithLevel q = new UpdateDeviceWithLevel(device_level, device_id, username);
        int ret;
        try{
            ret = q.executeStatement(filter, false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    @Override
    public String getSqlString()
    {
        // Checks SQL Server, then MySQL, then Cloudscape; every other dialect gets the DB2 text.
        if(isSQLServer())
            return s_SQLServer;
        else if (isMySQL())
            return s_MySQL;
        else if (isCloudscape())
            return s_SQLCloudscape;
        return s_SQLDB2;
    }

    private final String m_device_level;
    private final String m_device_id;
    private final String m_username;

    public UpdateDeviceWithLevel(java.lang.String device_level, java.lang.String device_id, java.lang.String username)
    {
        m_device_level = device_level;
        m_device_id = device_id;
        m_username = username;
    }
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Index 1 is the level, 2 the device id, 3 the user name, matching the ? order in all four
        // dialect strings.
        int index = 1;
        statement.setString(index++,m_device_level);
        statement.setString(index++,m_device_id);
        statement.setString(index++,m_username);
        return;
    }
}
// end of UpdateDeviceWithLevel

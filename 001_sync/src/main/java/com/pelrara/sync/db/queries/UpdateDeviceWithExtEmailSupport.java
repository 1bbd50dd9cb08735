/*
 * Writes the EXTEMAILSUPPORTED value for one device row, chosen by device id together with user
 * name, and refreshes MOD_TIME in the same statement. Callers use the static methods, each of
 * which wraps the arguments in a new immutable instance and calls the inherited executeStatement;
 * getSqlString returns the dialect-specific SQL and setParameters binds the three values. The
 * migration variants make an EnterpriseMigrationStatementExecutor the thread default around that
 * one call and always reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateDeviceWithExtEmailSupport
    extends com.pelrara.sync.db.AbstractUpdateStatement
{
    /**
     * Each dialect string has the same three placeholders in the same order; only the MOD_TIME
     * expression changes, for example GETUTCDATE() on SQL Server and UTC_TIMESTAMP(6) on MySQL.
     */
    private final static String s_SQLDB2 = "UPDATE device SET EXTEMAILSUPPORTED=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_SQLServer = "UPDATE device SET EXTEMAILSUPPORTED=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_SQLCloudscape = "UPDATE device SET EXTEMAILSUPPORTED=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_MySQL = "UPDATE device SET EXTEMAILSUPPORTED=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET extEmailSupported=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    /**
     * Both device_id and username are needed to select the row; if neither pair matches, nothing
     * is written.
     */
    public static int execute(java.lang.String extEmailSupported, java.lang.String device_id, java.lang.String username) throws PersistenceException
    {
        UpdateDeviceWithExtEmailSupport q = new UpdateDeviceWithExtEmailSupport(extEmailSupported, device_id, username);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String extEmailSupported, java.lang.String device_id, java.lang.String username) throws PersistenceException
    {
        // Set outside the try so the matching reset in finally runs on both success and exception,
        // keeping the migration executor from leaking into later work on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithExtEmailSupport q = new UpdateDeviceWithExtEmailSupport(extEmailSupported, device_id, username);
        int ret;
        try{
            ret = q.executeStatement(false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Same update as above, with the filter handed to executeStatement.
     */
    public static int execute(java.lang.String extEmailSupported, java.lang.String device_id, java.lang.String username, ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateDeviceWithExtEmailSupport q = new UpdateDeviceWithExtEmailSupport(extEmailSupported, device_id, username);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String extEmailSupported, java.lang.String device_id, java.lang.String username, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithExtEmailSupport q = new UpdateDeviceWithExtEmailSupport(extEmailSupported, device_id, username);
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
        // Order matters only if more than one check could be true: SQL Server wins first, then
        // MySQL, then Cloudscape, and DB2 is the default.
        if(isSQLServer())
            return s_SQLServer;
        else if (isMySQL())
            return s_MySQL;
        else if (isCloudscape())
            return s_SQLCloudscape;
        return s_SQLDB2;
    }

    /**
     * Held as a String and bound with setString, so the column receives exactly the text the
     * caller passes.
     */
    private final String m_extEmailSupported;
    private final String m_device_id;
    private final String m_username;

    public UpdateDeviceWithExtEmailSupport(java.lang.String extEmailSupported, java.lang.String device_id, java.lang.String username)
    {
        m_extEmailSupported = extEmailSupported;
        m_device_id = device_id;
        m_username = username;
    }
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Binding order follows the SQL: supported flag at 1, device id at 2, user name at 3.
        int index = 1;
        statement.setString(index++,m_extEmailSupported);
        statement.setString(index++,m_device_id);
        statement.setString(index++,m_username);
        return;
    }
}
// end of UpdateDeviceWithExtEmailSupport

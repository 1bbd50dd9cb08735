/*
 * Sets the AUTOAPPWIPE value on the device row identified by device id and user name and stamps
 * MOD_TIME from the database clock. The static execute methods create a one-shot instance holding
 * the three values and run it through the inherited executeStatement, with getSqlString supplying
 * the dialect's SQL and setParameters binding the values in placeholder order. The
 * executeEnterpriseMigration forms swap in an EnterpriseMigrationStatementExecutor as this
 * thread's default for one call and reset it afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateDeviceWithAutoWipe
    extends com.pelrara.sync.db.AbstractUpdateStatement
{
    /**
     * Only the MOD_TIME expression varies by dialect; DB2 turns its local current timestamp into
     * UTC by subtracting current timezone, while the Cloudscape form uses the local timestamp
     * unchanged.
     */
    private final static String s_SQLDB2 = "UPDATE device SET AUTOAPPWIPE=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_SQLServer = "UPDATE device SET AUTOAPPWIPE=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_SQLCloudscape = "UPDATE device SET AUTOAPPWIPE=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_MySQL = "UPDATE device SET AUTOAPPWIPE=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

    /**
     * Template form of the same update, passed to SqlCalendarUtils once when the class loads.
     */
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET autoAppWipe=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    /**
     * The WHERE clause requires both device id and user name to match, so the same device id under
     * another user is left untouched.
     */
    public static int execute(java.lang.String auto_AppWipe, java.lang.String device_id, java.lang.String user_name) throws PersistenceException
    {
        UpdateDeviceWithAutoWipe q = new UpdateDeviceWithAutoWipe(auto_AppWipe, device_id, user_name);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String auto_AppWipe, java.lang.String device_id, java.lang.String user_name) throws PersistenceException
    {
        // The executor is a thread-wide default, so the finally block must reset it even if the
        // update fails; otherwise unrelated statements later on this thread would run through the
        // migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithAutoWipe q = new UpdateDeviceWithAutoWipe(auto_AppWipe, device_id, user_name);
        int ret;
        try{
            ret = q.executeStatement(false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Filter overload: identical binding, with filter forwarded to executeStatement.
     */
    public static int execute(java.lang.String auto_AppWipe, java.lang.String device_id, java.lang.String user_name, ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateDeviceWithAutoWipe q = new UpdateDeviceWithAutoWipe(auto_AppWipe, device_id, user_name);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String auto_AppWipe, java.lang.String device_id, java.lang.String user_name, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithAutoWipe q = new UpdateDeviceWithAutoWipe(auto_AppWipe, device_id, user_name);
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
        // SQL Server is tested before MySQL and Cloudscape; DB2 is the fallback for any other
        // dialect.
        if(isSQLServer())
            return s_SQLServer;
        else if (isMySQL())
            return s_MySQL;
        else if (isCloudscape())
            return s_SQLCloudscape;
        return s_SQLDB2;
    }

    private final String m_auto_AppWipe;
    private final String m_device_id;
    private final String m_user_name;

    public UpdateDeviceWithAutoWipe(java.lang.String auto_AppWipe, java.lang.String device_id, java.lang.String user_name)
    {
        m_auto_AppWipe = auto_AppWipe;
        m_device_id = device_id;
        m_user_name = user_name;
    }
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Three bindings match the three ? marks in every dialect string: wipe value at 1, device
        // id at 2, user name at 3.
        int index = 1;
        statement.setString(index++,m_auto_AppWipe);
        statement.setString(index++,m_device_id);
        statement.setString(index++,m_user_name);
        return;
    }
}
// end of UpdateDeviceWithAutoWipe

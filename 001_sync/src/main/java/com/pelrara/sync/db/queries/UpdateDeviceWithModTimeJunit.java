/*
 * Overwrites MOD_TIME on one device row, keyed by device id and user name, with a caller-supplied
 * timestamp instead of the database clock. Because the time is a bound parameter, a single SQL
 * string serves every dialect. The static methods build an immutable instance and call the
 * inherited executeStatement; the migration overloads make an EnterpriseMigrationStatementExecutor
 * the thread default for that call and reset it in a finally block.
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

public final class UpdateDeviceWithModTimeJunit
    extends AbstractUpdateStatement
{
    /**
     * MOD_TIME is a placeholder here, so no dialect-specific clock function is needed and the
     * stored value is exactly the one passed in.
     */
    private final static String s_SQL = "UPDATE device SET MOD_TIME=? WHERE DEVICEID=? AND USERNAME=?";

    /**
     * Template form of the same update, read by SqlCalendarUtils once at class load.
     */
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET mod_time=? WHERE deviceid=? AND username=?");

    /**
     * Sets the row's MOD_TIME to mod_time; a device id and user name pair that matches no row
     * leaves the table unchanged.
     */
    public static int execute(java.sql.Timestamp mod_time, java.lang.String device_id, java.lang.String user_name) throws PersistenceException
    {
        UpdateDeviceWithModTimeJunit q = new UpdateDeviceWithModTimeJunit(mod_time, device_id, user_name);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(java.sql.Timestamp mod_time, java.lang.String device_id, java.lang.String user_name) throws PersistenceException
    {
        // The reset in finally runs even on failure, so the migration executor never stays as this
        // thread's default after the call.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithModTimeJunit q = new UpdateDeviceWithModTimeJunit(mod_time, device_id, user_name);
        int ret;
        try{
            ret = q.executeStatement(false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Same update with filter forwarded to executeStatement.
     */
    public static int execute(java.sql.Timestamp mod_time, java.lang.String device_id, java.lang.String user_name, ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateDeviceWithModTimeJunit q = new UpdateDeviceWithModTimeJunit(mod_time, device_id, user_name);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(java.sql.Timestamp mod_time, java.lang.String device_id, java.lang.String user_name, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithModTimeJunit q = new UpdateDeviceWithModTimeJunit(mod_time, device_id, user_name);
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
        // Returned for every dialect, since the SQL contains no database-specific time expression.
        return  s_SQL;
    }

    /**
     * The Timestamp reference is stored as passed without copying, so changes a caller makes to
     * that object before binding change the value written.
     */
    private final java.sql.Timestamp m_mod_time;
    private final String m_device_id;
    private final String m_user_name;

    public UpdateDeviceWithModTimeJunit(java.sql.Timestamp mod_time, java.lang.String device_id, java.lang.String user_name)
    {
        m_mod_time = mod_time;
        m_device_id = device_id;
        m_user_name = user_name;
    }
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Binding order follows the SQL: timestamp at 1 via setTimestamp, device id at 2, user
        // name at 3.
        int index = 1;
        statement.setTimestamp(index++,m_mod_time);
        statement.setString(index++,m_device_id);
        statement.setString(index++,m_user_name);
        return;
    }
}
// end of UpdateDeviceWithModTimeJunit

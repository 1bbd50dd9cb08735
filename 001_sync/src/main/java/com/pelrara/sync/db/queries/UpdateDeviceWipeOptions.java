/*
 * Writes a new DEVICE_WIPE_OPTIONS value and refreshes MOD_TIME on the device row matched by
 * device id and user name. Each static helper builds one instance holding the three values and
 * calls the inherited executeStatement, which takes its SQL from getSqlString and binds values
 * through setParameters. The enterprise-migration helpers install an
 * EnterpriseMigrationStatementExecutor as the thread's default executor for that single call, then
 * restore the default. The database computes MOD_TIME, so only three values are bound.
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

public final class UpdateDeviceWipeOptions extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_SQLServer = "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_SQLCloudscape = "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_MySQL = "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET DEVICE_WIPE_OPTIONS=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    public static int execute(String DEVICE_WIPE_OPTIONS, String device_id, String user_name) throws PersistenceException {
        // Each call gets its own instance, so concurrent callers never share bound values.
        UpdateDeviceWipeOptions q = new UpdateDeviceWipeOptions(DEVICE_WIPE_OPTIONS, device_id, user_name);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(String DEVICE_WIPE_OPTIONS, String device_id, String user_name) throws PersistenceException {
        // The executor is set before the statement runs so that it is in effect for this call. The
        // finally below restores the thread default even if executeStatement throws, so later
        // statements on this thread do not go through the migration executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWipeOptions q = new UpdateDeviceWipeOptions(DEVICE_WIPE_OPTIONS, device_id, user_name);
        int ret = 0;
        try {
        	ret= q.executeStatement(false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same as the three-argument execute, but the filter is passed to executeStatement with the
     * same two flags.
     */
    public static int execute(String DEVICE_WIPE_OPTIONS, String device_id, String user_name, ISQLExceptionFilter filter) throws PersistenceException {
        UpdateDeviceWipeOptions q = new UpdateDeviceWipeOptions(DEVICE_WIPE_OPTIONS, device_id, user_name);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(String DEVICE_WIPE_OPTIONS, String device_id, String user_name, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWipeOptions q = new UpdateDeviceWipeOptions(DEVICE_WIPE_OPTIONS, device_id, user_name);
        int ret = 0;
        try {
        	ret= q.executeStatement(filter, false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Final and set only by the constructor, so setParameters binds the same values every time it
     * is called.
     */
    private final String m_DEVICE_WIPE_OPTIONS;
    private final String m_device_id;
    private final String m_user_name;

    public UpdateDeviceWipeOptions(String DEVICE_WIPE_OPTIONS, String device_id, String user_name) {
        m_DEVICE_WIPE_OPTIONS = DEVICE_WIPE_OPTIONS;
        m_device_id = device_id;
        m_user_name = user_name;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Positions must follow the placeholders in every dialect string: wipe options, then
        // DEVICEID, then USERNAME. Swapping the last two would compare each value against the
        // other column.
        statement.setString(1, m_DEVICE_WIPE_OPTIONS);
        statement.setString(2, m_device_id);
        statement.setString(3, m_user_name);
    }

    @Override
    public String getSqlString() {
        // Checked in order: SQL Server, MySQL, then Cloudscape. Any other database gets the form
        // that subtracts the current timezone from the current timestamp to store UTC. The
        // Cloudscape form stores the current timestamp with no shift.
        if (isSQLServer())
            return "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
        if (isMySQL())
            return "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
        return isCloudscape() ? "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?"
                : "UPDATE device SET DEVICE_WIPE_OPTIONS=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    }
}

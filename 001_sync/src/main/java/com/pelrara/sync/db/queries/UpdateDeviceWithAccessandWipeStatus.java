/*
 * Sets ACCESS_STATUS and WIPE_REQUEST_STATUS together in one UPDATE on the device row keyed by
 * device id and user name, and lets the database stamp MOD_TIME. Static helpers create a
 * single-use instance whose final fields feed setParameters when the inherited executeStatement
 * runs the text chosen by getSqlString. The migration variants swap the thread's default statement
 * executer for the duration of the call and always put it back. Access status travels as an int,
 * while the wipe status and both keys are strings.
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

public final class UpdateDeviceWithAccessandWipeStatus extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_SQLServer = "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_SQLCloudscape = "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_MySQL = "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    /**
     * Returns whatever executeStatement returns for this instance, and propagates its
     * PersistenceException.
     */
    public static int execute(int ACCESS_STATUS, String WIPE_REQUEST_STATUS, String device_id, String user_name) throws PersistenceException {
        UpdateDeviceWithAccessandWipeStatus q = new UpdateDeviceWithAccessandWipeStatus(ACCESS_STATUS, WIPE_REQUEST_STATUS, device_id, user_name);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(int ACCESS_STATUS, String WIPE_REQUEST_STATUS, String device_id, String user_name) throws PersistenceException {
        // Installed before the statement runs and undone in the finally, so the thread's default
        // executer is restored whether the update succeeds or throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithAccessandWipeStatus q = new UpdateDeviceWithAccessandWipeStatus(ACCESS_STATUS, WIPE_REQUEST_STATUS, device_id, user_name);
        // The initial 0 is never returned. If executeStatement throws, the exception leaves
        // through the finally and skips the return.
        int ret = 0;
        try {
        	ret= q.executeStatement(false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same as the four-argument execute, except that the filter goes to executeStatement along
     * with the unchanged flags.
     */
    public static int execute(int ACCESS_STATUS, String WIPE_REQUEST_STATUS, String device_id, String user_name, ISQLExceptionFilter filter) throws PersistenceException {
        UpdateDeviceWithAccessandWipeStatus q = new UpdateDeviceWithAccessandWipeStatus(ACCESS_STATUS, WIPE_REQUEST_STATUS, device_id, user_name);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(int ACCESS_STATUS, String WIPE_REQUEST_STATUS, String device_id, String user_name, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithAccessandWipeStatus q = new UpdateDeviceWithAccessandWipeStatus(ACCESS_STATUS, WIPE_REQUEST_STATUS, device_id, user_name);
        int ret = 0;
        try {
        	ret= q.executeStatement(filter, false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Assigned once in the constructor and only read in setParameters, so a built instance always
     * binds these four values.
     */
    private final int m_ACCESS_STATUS;
    private final String m_WIPE_REQUEST_STATUS;
    private final String m_device_id;
    private final String m_user_name;

    public UpdateDeviceWithAccessandWipeStatus(int ACCESS_STATUS, String WIPE_REQUEST_STATUS, String device_id, String user_name) {
        m_ACCESS_STATUS = ACCESS_STATUS;
        m_WIPE_REQUEST_STATUS = WIPE_REQUEST_STATUS;
        m_device_id = device_id;
        m_user_name = user_name;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Binds in placeholder order. For example, execute(3, "x", "d1", "u1") puts 3 into
        // ACCESS_STATUS through setInt, "x" into WIPE_REQUEST_STATUS, and matches DEVICEID "d1"
        // and USERNAME "u1". Adding a column to the SET list means shifting every later index.
        statement.setInt(1, m_ACCESS_STATUS);
        statement.setString(2, m_WIPE_REQUEST_STATUS);
        statement.setString(3, m_device_id);
        statement.setString(4, m_user_name);
    }

    @Override
    public String getSqlString() {
        // SQL Server uses GETUTCDATE and MySQL uses UTC_TIMESTAMP(6), which keeps microseconds.
        // Cloudscape takes the plain current timestamp. Every other database falls through to the
        // form that subtracts the current timezone to get UTC.
        if (isSQLServer())
            return "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
        if (isMySQL())
            return "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
        return isCloudscape() ? "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?"
                : "UPDATE device SET ACCESS_STATUS=?,WIPE_REQUEST_STATUS=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    }
}

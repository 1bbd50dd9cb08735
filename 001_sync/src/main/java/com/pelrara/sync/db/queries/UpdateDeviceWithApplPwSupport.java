/*
 * Writes the APPLLEVELPWSUPPORT value for the device row matching a device id and user name, and
 * updates MOD_TIME through a database clock expression. Callers use the static helpers, each of
 * which creates one instance and runs the inherited executeStatement. That method asks
 * getSqlString for the dialect-specific text and setParameters for the three bound strings. The
 * migration helpers route the statement through an EnterpriseMigrationStatementExecutor installed
 * as the thread default, and reset it afterwards whatever the outcome.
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

public final class UpdateDeviceWithApplPwSupport extends AbstractUpdateStatement {
    
    private static final String s_SQLDB2 = "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_SQLServer = "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_SQLCloudscape = "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

    private static final String s_MySQL = "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET applLevelPwSupport=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    /**
     * The value is passed through as a string. No check or conversion happens here before binding.
     */
    public static int execute(String applLevelPwSupport, String device_id, String username) throws PersistenceException {
        UpdateDeviceWithApplPwSupport q = new UpdateDeviceWithApplPwSupport(applLevelPwSupport, device_id, username);
        return q.executeStatement(false, true);
    }

    /**
     * The thread default is replaced before the statement executes and restored in the finally, so
     * an exception cannot leave the migration executor in place for the next statement on this
     * thread.
     */
    public static int executeEnterpriseMigration(String applLevelPwSupport, String device_id, String username) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithApplPwSupport q = new UpdateDeviceWithApplPwSupport(applLevelPwSupport, device_id, username);
        int ret = 0;
        // ret keeps its 0 only briefly. A thrown exception bypasses the return, so a caller never
        // receives that placeholder 0.
        try {
        	ret= q.executeStatement(false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Identical to the three-argument execute except that the filter is forwarded to
     * executeStatement.
     */
    public static int execute(String applLevelPwSupport, String device_id, String username, ISQLExceptionFilter filter) throws PersistenceException {
        UpdateDeviceWithApplPwSupport q = new UpdateDeviceWithApplPwSupport(applLevelPwSupport, device_id, username);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(String applLevelPwSupport, String device_id, String username, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithApplPwSupport q = new UpdateDeviceWithApplPwSupport(applLevelPwSupport, device_id, username);
        int ret = 0;
        try {
        	ret= q.executeStatement(filter, false, true);
        } finally {
          StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * All three are final and written only in the constructor, so setParameters always binds
     * exactly what the caller supplied.
     */
    private final String m_applLevelPwSupport;
    private final String m_device_id;
    private final String m_username;

    public UpdateDeviceWithApplPwSupport(String applLevelPwSupport, String device_id, String username) {
        m_applLevelPwSupport = applLevelPwSupport;
        m_device_id = device_id;
        m_username = username;
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Index 1 is the new value, 2 the DEVICEID key and 3 the USERNAME key, which is the order
        // of the placeholders in every dialect string.
        statement.setString(1, m_applLevelPwSupport);
        statement.setString(2, m_device_id);
        statement.setString(3, m_username);
    }

    @Override
    public String getSqlString() {
        // SQL Server is tested first, then MySQL, then Cloudscape. Any remaining database uses the
        // expression that subtracts the current timezone offset from the current timestamp to
        // write UTC.
        if (isSQLServer())
            return "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
        if (isMySQL())
            return "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
        return isCloudscape() ? "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?"
                : "UPDATE device SET APPLLEVELPWSUPPORT=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    }
}

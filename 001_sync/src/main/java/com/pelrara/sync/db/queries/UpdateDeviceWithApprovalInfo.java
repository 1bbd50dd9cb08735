/*
 * Records an approval decision on one device row, matched by both device id and user name, and
 * refreshes MOD_TIME from the database clock in UTC terms. Each static entry point builds an
 * immutable instance holding the five values and runs it through the inherited executeStatement.
 * getSqlString and setParameters are the overrides this class supplies to that base: the first
 * chooses the SQL text for the current dialect, the second binds the values. The migration
 * variants install an EnterpriseMigrationStatementExecutor as this thread's default for that
 * single call only.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateDeviceWithApprovalInfo
    extends com.pelrara.sync.db.AbstractUpdateStatement
{
    /**
     * All four dialect strings share the same SET list and placeholder order and differ only in
     * how MOD_TIME is computed; DB2 gets UTC by subtracting current timezone from its local
     * current timestamp.
     */
    private final static String s_SQLDB2 = "UPDATE device SET APPROVALFLAG=?,APPROVERID=?,APPROVALDATE=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
    private final static String s_SQLServer = "UPDATE device SET APPROVALFLAG=?,APPROVERID=?,APPROVALDATE=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
    /**
     * The Cloudscape form applies no timezone adjustment, so MOD_TIME here is the server's local
     * timestamp.
     */
    private final static String s_SQLCloudscape = "UPDATE device SET APPROVALFLAG=?,APPROVERID=?,APPROVALDATE=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
    /**
     * UTC_TIMESTAMP(6) keeps microsecond precision on MySQL.
     */
    private final static String s_MySQL = "UPDATE device SET APPROVALFLAG=?,APPROVERID=?,APPROVALDATE=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET approvalFlag=?,approverID=?,approvalDate=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

    /**
     * Returns whatever executeStatement returns; a device id and user name pair that matches no
     * row leaves the table unchanged.
     */
    public static int execute(java.lang.String approval_flag, java.lang.String approver_id, long approval_date, java.lang.String device_id, java.lang.String username) throws PersistenceException
    {
        UpdateDeviceWithApprovalInfo q = new UpdateDeviceWithApprovalInfo(approval_flag, approver_id, approval_date, device_id, username);
        return q.executeStatement(false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String approval_flag, java.lang.String approver_id, long approval_date, java.lang.String device_id, java.lang.String username) throws PersistenceException
    {
        // The executor is set before the try so the finally always pairs with it; the reset runs
        // even when the update throws, so later statements on this thread return to the default
        // executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithApprovalInfo q = new UpdateDeviceWithApprovalInfo(approval_flag, approver_id, approval_date, device_id, username);
        int ret;
        try{
            ret = q.executeStatement(false, true);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ret;
    }

    /**
     * Same binding as the plain execute, with the given filter handed through to executeStatement.
     */
    public static int execute(java.lang.String approval_flag, java.lang.String approver_id, long approval_date, java.lang.String device_id, java.lang.String username, ISQLExceptionFilter filter) throws PersistenceException
    {
        UpdateDeviceWithApprovalInfo q = new UpdateDeviceWithApprovalInfo(approval_flag, approver_id, approval_date, device_id, username);
        return q.executeStatement(filter, false, true);
    }

    public static int executeEnterpriseMigration(java.lang.String approval_flag, java.lang.String approver_id, long approval_date, java.lang.String device_id, java.lang.String username, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateDeviceWithApprovalInfo q = new UpdateDeviceWithApprovalInfo(approval_flag, approver_id, approval_date, device_id, username);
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
        // Dialects are tested in order SQL Server, MySQL, Cloudscape; any dialect not matched
        // falls through to the DB2 text.
        if(isSQLServer())
            return s_SQLServer;
        else if (isMySQL())
            return s_MySQL;
        else if (isCloudscape())
            return s_SQLCloudscape;
        return s_SQLDB2;
    }

    private final String m_approval_flag;
    private final String m_approver_id;
    /**
     * Kept as a raw long and bound with setLong, so APPROVALDATE receives a numeric parameter
     * rather than a SQL timestamp.
     */
    private final long m_approval_date;
    private final String m_device_id;
    private final String m_username;

    public UpdateDeviceWithApprovalInfo(java.lang.String approval_flag, java.lang.String approver_id, long approval_date, java.lang.String device_id, java.lang.String username)
    {
        m_approval_flag = approval_flag;
        m_approver_id = approver_id;
        m_approval_date = approval_date;
        m_device_id = device_id;
        m_username = username;
    }
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // JDBC indexes start at 1 and follow the ? order shared by every dialect string: flag 1,
        // approver 2, date 3, device id 4, user name 5. Reordering these calls without changing
        // the SQL would write values into the wrong columns.
        int index = 1;
        statement.setString(index++,m_approval_flag);
        statement.setString(index++,m_approver_id);
        statement.setLong(index++,m_approval_date);
        statement.setString(index++,m_device_id);
        statement.setString(index++,m_username);
        return;
    }
}
// end of UpdateDeviceWithApprovalInfo

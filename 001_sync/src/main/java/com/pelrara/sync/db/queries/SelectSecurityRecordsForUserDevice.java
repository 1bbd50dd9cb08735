/*
 * Fetches the sec_records rows that match both a user ID and a device ID given to the constructor.
 * The two values are kept in final fields and bound, in order, to the two placeholders of s_SQL by
 * setParameters when executeStatement runs. Static helpers create a new query per call, run it
 * with the configured auto-commit flag, and return the full list, an array of it, or only the
 * first row. The EnterpriseMigration variants set an EnterpriseMigrationStatementExecutor as the
 * thread default for the call and reset it in a finally block.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SecurityRecordsResultSet;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectSecurityRecordsForUserDevice
    extends AbstractListSelectStatement<SelectSecurityRecordsForUserDevice.ResultRow>
{
    public static final class ResultRow
        extends SecurityRecordsResultSet
    {
    }

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if (null == rs)
        	return null;

        // Each index is the column's position in the SELECT list of s_SQL, 1 for USER_ID through
        // 14 for APPROVAL_TIME. Numeric columns that are NULL come back as 0 from getShort and
        // getLong.
        rrow.userId = rs.getString(1);
        rrow.deviceId = rs.getString(2);
        rrow.smsAddress = rs.getString(3);
        rrow.nonce = rs.getString(4);
        rrow.appFlags = rs.getShort(5);
        rrow.timeCreated = rs.getLong(6);
        rrow.timeRequested = rs.getLong(7);
        rrow.timeExecuted = rs.getLong(8);
        rrow.appFlagsFailed = rs.getShort(9);
        rrow.reasonCode = rs.getShort(10);
        rrow.requesterId = rs.getString(11);
        rrow.approvalFlag = rs.getShort(12);
        rrow.approverID = rs.getString(13);
        rrow.approvalTime = rs.getLong(14);
        return rrow;
    }

    public static ResultRow getOneRow(String userId, String deviceId)
        throws PersistenceException
    {
        // Only the first matching row is returned. With no ORDER BY, the choice among several
        // matches is left to the database, and no match gives null.
        SelectSecurityRecordsForUserDevice q = new SelectSecurityRecordsForUserDevice(userId, deviceId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String userId, String deviceId)
        throws PersistenceException
    {
        // The executor is installed before the query object exists and is removed in finally, so
        // it applies to this one execution and is cleared even when executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectSecurityRecordsForUserDevice q = new SelectSecurityRecordsForUserDevice(userId, deviceId);
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.nextRow();
    }

    public static ResultRow[] getArray(String userId, String deviceId)
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(userId, deviceId);
        // No matching rows give a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(String userId, String deviceId)
        throws PersistenceException
    {
        SelectSecurityRecordsForUserDevice q = new SelectSecurityRecordsForUserDevice(userId, deviceId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(String userId, String deviceId)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectSecurityRecordsForUserDevice q = new SelectSecurityRecordsForUserDevice(userId, deviceId);
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.getResults();
    }

    /**
     * Both keys are final and set only in the constructor, so a query instance is tied to one user
     * and device pair.
     */
    private final String m_userId;
    private final String m_deviceId;

    public SelectSecurityRecordsForUserDevice(String userId, String deviceId)
    {
		// No check is made here; the values reach the database only when setParameters binds them.
		m_userId = userId;
        m_deviceId = deviceId;
    }

    /**
     * Set the parameters of the prepared statement.
     *
     * @param statement the statement to set parameters on.
     * @throws SQLException on JDBC Error
     */
    @Override
    protected void setParameters(PreparedStatement statement)
        throws SQLException
    {
        // The order of binding must follow WHERE USER_ID=? AND DEVICE_ID=?. For example,
        // getOneRow("u1", "d1") binds u1 at index 1 and d1 at index 2. Swapping these two lines
        // would search for user d1 on device u1.
        statement.setString(1, m_userId);
        statement.setString(2, m_deviceId);
    }

    // for iterator
    private Iterator<ResultRow> s_it = null;

    /**
     * The first call takes an iterator over getResults and keeps it in s_it; each later call
     * advances it, and null marks the end of the rows.
     */
    public ResultRow nextRow()
    {
        if (s_it == null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;

        return s_it.next();
    }


    private static final String s_SQL = "SELECT USER_ID,DEVICE_ID,"
    	+ "SMS_ADDRESS,NONCE,SECURITY_APP_FLAG,CREATION_TIME,"
    	+ "REQUEST_TIME,EXECUTION_TIME,SECURITY_APP_FLAG_FAILED,"
    	+ "SECURITY_REASON_CODE,REQUESTER_ID,APPROVAL_FLAG,"
    	+ "APPROVER_ID,APPROVAL_TIME FROM sec_records "
    	+ "WHERE USER_ID=? AND DEVICE_ID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"select " +
    		"USER_ID," +
    		"DEVICE_ID," +
    		"SMS_ADDRESS," +
    		"NONCE," +
    		"SECURITY_APP_FLAG," +
    		"CREATION_TIME," +
    		"REQUEST_TIME," +
    		"EXECUTION_TIME," +
    		"SECURITY_APP_FLAG_FAILED," +
    		"SECURITY_REASON_CODE," +
    		"REQUESTER_ID," +
    		"APPROVAL_FLAG," +
     		"APPROVER_ID," +
    		"APPROVAL_TIME from @tab(SEC_RECORDS)" +
    		"where USER_ID=? and DEVICE_ID=?");

}

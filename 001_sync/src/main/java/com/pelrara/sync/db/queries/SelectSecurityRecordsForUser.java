/*
 * Fetches the sec_records rows whose USER_ID equals the value given to the constructor. That value
 * is held in m_userId and bound to the single placeholder by setParameters when executeStatement
 * runs. Static helpers build a fresh query per call and return the full list from getResults, an
 * array copy of it, or only the first row via nextRow. The EnterpriseMigration variants set an
 * EnterpriseMigrationStatementExecutor as the thread default before building and executing the
 * query, and reset it in a finally block.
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

public final class SelectSecurityRecordsForUser
    extends AbstractListSelectStatement<SelectSecurityRecordsForUser.ResultRow>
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

        // Indices 1 to 14 follow the SELECT list in s_SQL one for one. A NULL number column reads
        // as 0 through getShort or getLong, and a NULL text column reads as null.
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

    public static ResultRow getOneRow(String userId)
        throws PersistenceException
    {
        SelectSecurityRecordsForUser q = new SelectSecurityRecordsForUser(userId);
        // A user can match several rows, and with no ORDER BY in s_SQL the one returned here is
        // whichever getResults lists first; no match gives null.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String userId)
        throws PersistenceException
    {
        // The reset sits in a finally block so a failing query still restores the thread default.
        // nextRow runs only after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectSecurityRecordsForUser q = new SelectSecurityRecordsForUser(userId);
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.nextRow();
    }

    public static ResultRow[] getArray(String userId)
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList(userId);
        // An empty result becomes a zero-length array rather than null.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(String userId)
        throws PersistenceException
    {
        SelectSecurityRecordsForUser q = new SelectSecurityRecordsForUser(userId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(String userId)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectSecurityRecordsForUser q = new SelectSecurityRecordsForUser(userId);
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.getResults();
    }

    /**
     * Fixed at construction, so one instance always queries the same user however often execute is
     * called.
     */
    private final String m_userId;

    public SelectSecurityRecordsForUser(String userId)
    {
		m_userId = userId;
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
        // Index 1 is the only placeholder in s_SQL, the one in WHERE USER_ID=?.
        statement.setString(1, m_userId);
    }

    // for iterator
    private Iterator<ResultRow> s_it = null;

    /**
     * The iterator is created lazily from getResults and kept per instance, so each call returns
     * the next row and then null once all rows have been handed out.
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
    	+ "WHERE USER_ID=?";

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
    		"where USER_ID=?");

}

/*
 * Reads every row of the sec_records table, with no WHERE clause, into SecurityRecordsResultSet
 * rows. Each static helper builds a fresh query and runs executeStatement with the configured
 * auto-commit flag. It then returns either the whole list from getResults or only the first row
 * through nextRow. The EnterpriseMigration variants install an
 * EnterpriseMigrationStatementExecutor as the thread's default around execution and reset it in a
 * finally block.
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

public final class SelectSecurityRecordsAll
    extends AbstractListSelectStatement<SelectSecurityRecordsAll.ResultRow>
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
        // Columns are read by 1-based position in the order of the SELECT list in s_SQL, so adding
        // or reordering a column there shifts every index below. By JDBC rules, getShort and
        // getLong give 0 for SQL NULL while getString gives null.
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;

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

    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectSecurityRecordsAll q = new SelectSecurityRecordsAll();
        // Only the first row is handed back and any others are dropped with this instance; an
        // empty table yields null.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        // The default is set before the query is built and executed, and the finally block resets
        // it even when execution throws, so later queries on this thread do not keep the migration
        // executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectSecurityRecordsAll q = new SelectSecurityRecordsAll();
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.nextRow();
    }

    public static ResultRow[] getArray()
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        // Sizing the array to the list lets toArray fill it in place; no rows give a zero-length
        // array, not null.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectSecurityRecordsAll q = new SelectSecurityRecordsAll();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectSecurityRecordsAll q = new SelectSecurityRecordsAll();
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {StatementExecuter.resetThreadDefaultStatementExecuter();}
        return q.getResults();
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
    }

    // for iterator
    private Iterator<ResultRow> s_it = null;

    /**
     * The iterator over getResults is made on the first call and kept in s_it, so each later call
     * moves one row on and null means the rows are used up. A new instance starts again at its
     * first row.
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
    	+ "APPROVER_ID,APPROVAL_TIME FROM sec_records ";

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
    		"APPROVAL_TIME from @tab(SEC_RECORDS)");



}

package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
This class is a query to get information about the matching records in the device table.
<pre>
<b>SQL:</b>
DB2 Version:
    SELECT COUNT(*)
    FROM DEVICE
    WHERE UPPER(USERNAME)LIKE UPPER(?)
    AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)
    AND DELETION_STATE!=?
    AND ORGID=?
    WITH UR
SQL Server Version:
    SELECT COUNT(*)
    FROM DEVICE WITH (NOLOCK)
    WHERE UPPER(USERNAME)LIKE UPPER(?)
    AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)
    AND DELETION_STATE!=?
    AND ORGID=?
Derby version:
    SELECT COUNT(*)
    FROM DEVICE
    WHERE UPPER(USERNAME)LIKE UPPER(?)
    AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)
    AND DELETION_STATE!=?
    AND ORGID=?
    WITH UR

This returns the count of the records in the device table matching the username and e-mail address patterns
 </pre>
 */
public final class SelectDeviceEmailCount extends AbstractListSelectStatement<SelectDeviceEmailCount.ResultRow>
{
    /**
     * The four SQL constants hold the same text that getSqlString returns inline, so a change to
     * the query has to be made in both places to keep them equal.
     */
    private static final String s_SQLDB2 = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
    private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

    @Override
    public String getSqlString() {
        // SQL Server reads without locks through the NOLOCK table hint, while DB2 and Derby get
        // the same effect from the trailing WITH UR clause.
        if (isSQLServer()) {
            return "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
        }
        if (isMySQL()) {
            // MySQL has no WITH UR clause, so its text ends right after the ORGID condition.
            return "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
        }
        // Derby and the default branch return the same text, so any other database is sent the DB2
        // form.
        return isCloudscape()
                ? "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR "
                : "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(EMAIL_INTERNET)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
    }

    /**
     * The iterator is created on the first call to nextRow and then shared by later calls, so
     * every row is handed out only once per query object.
     */
    private Iterator<ResultRow> s_it = null;
    private final String m_username;
    private final String m_email;
    private final int m_deletion_state;
    private final long m_orgID;

    public SelectDeviceEmailCount(String username, String email, int deletion_state, long orgID){
        m_username = username;
        m_email = email;
        m_deletion_state = deletion_state;
        m_orgID = orgID;
    }
    
    // *****************************************************************************************
    // Process methods
    // *****************************************************************************************

    /**
        *  The ResultRow class for this query
     */
    public static final class ResultRow implements Cloneable {
        public long count;

        @Override
        public String toString() {
            return "count=" + count;
        }

        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException e) {
                // ResultRow implements Cloneable, so this branch is not reached by the class as
                // written.
                return null;
            }
        }
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        // The row object is built before this check, and a null result set gives null back instead
        // of an empty row.
        if (null == rs) {
            return null;
        }
        // COUNT(*) returns exactly one row, so the count is always in column 1 of that row.
        rrow.count = rs.getLong(1);
        return rrow;
    }

    /**
        This method returns the first row after executing the query.
        @param username The username to query on
        @return The row that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceEmailCount.ResultRow getOneRow(String username, String email, int deletion_state, long orgID) throws PersistenceException {
        SelectDeviceEmailCount q = new SelectDeviceEmailCount(username,email, deletion_state, orgID);
        q.execute();
        // A count query always yields one row, so this returns it, or null if the results are
        // empty.
        return q.nextRow();
    }

    /**
        This method returns the first row after executing the query, inside an Enterprise Migration Context.
        @param username The username to query on
        @return The row that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceEmailCount.ResultRow getOneRowEnterpriseMigration(String username, String email, int deletion_state, long orgID) throws PersistenceException {
        // The executor is set for the whole current thread and must be reset in the finally block,
        // or later statements on this thread would keep using it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceEmailCount q = new SelectDeviceEmailCount(username,email, deletion_state, orgID);
        try {
            q.execute();
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The rows are read after the executor is reset, so they must already be held by
        // getResults once execute returns.
        return q.nextRow();
    }

    /**
        This method returns an array of all rows returned by the query.
        @param username The username to query on
        @return An array of rows that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceEmailCount.ResultRow[] getArray(String username, String email, int deletion_state, long orgID) throws PersistenceException {
        List<ResultRow> v = getArrayList(username, email, deletion_state, orgID);
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
        This method returns an ArrayList of all rows returned by the query.
        @param username The username to query on
        @return An ArrayList of rows that matched the query
        @exception PersistenceException
     */
    public static List<ResultRow> getArrayList(String username, String email, int deletion_state, long orgID) throws PersistenceException {
        SelectDeviceEmailCount q = new SelectDeviceEmailCount(username,email, deletion_state, orgID);
        q.execute();
        return q.getResults();
    }
    public void execute() throws PersistenceException {
        // Autocommit follows the configured setting on every call, and the second argument is
        // always true here.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    /**
     * This method returns an ArrayList of all rows returned by the query, inside an Enterprise Migration Context.
     * @param username The username to query on
     * @return An ArrayList of rows that matched the query
     * @exception PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String username, String email, int deletion_state, long orgID) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceEmailCount q = new SelectDeviceEmailCount(username,email, deletion_state, orgID);
        try {
            q.execute();
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // The parameter order must follow the placeholders in the SQL: username pattern, e-mail
        // pattern, excluded deletion state, organization id.
        statement.setString(1, m_username);
        statement.setString(2, m_email);
        statement.setInt(3, m_deletion_state);
        statement.setLong(4, m_orgID);
    }

    /**
     * Returns the next row of the executed query, or null when there are no more rows.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }

}

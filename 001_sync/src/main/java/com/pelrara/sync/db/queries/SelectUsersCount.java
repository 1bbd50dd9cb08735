/*
 * Counts the users in one organisation whose USERNAME matches a LIKE pattern, ignoring case, and
 * returns the count as the single column of a ResultRow. The static helpers construct the
 * statement from the pattern and organisation id, run it with the configured auto-commit flag, and
 * hand back the first row, a list or an array. The EnterpriseMigration variants swap in a
 * migration executor as the thread default for the duration of the run. getSqlString picks one of
 * four SQL texts by database type, and setParameters binds the pattern and then the id in the
 * order the placeholders appear.
 */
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

public final class SelectUsersCount 
        extends AbstractListSelectStatement<SelectUsersCount.ResultRow>
{
    /**
     * Holds the COUNT(*) value. It is a long, so getLong reads the aggregate whatever integer
     * width the database reports.
     */
    public static final class ResultRow implements Cloneable {
        // the bean class for the result row
        public long count;
        
        public String toString() {
            return "count=" + count;
        }

        /**
         * The clone is shallow, which is enough for a single primitive field. The catch is
         * unreachable because the class implements Cloneable.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            }
            catch(CloneNotSupportedException e) {
                return null;
            }
        }
    }

    protected ResultRow buildResultRowObject(ResultSet rs)
        throws SQLException
    {
            ResultRow rrow = new ResultRow();

            if(null == rs)
                    return null;
            int i = 1;

            // COUNT(*) is the only selected column, so position 1 is the whole row.
            rrow.count = rs.getLong(i++);

            return rrow;
    }
    
    /**
     * COUNT(*) without GROUP BY yields exactly one row, so this returns that row, with count 0
     * when no user matches, rather than null.
     */
    public static ResultRow getOneRow(
                String username, long orgID)
        throws PersistenceException
        {
            SelectUsersCount q = new SelectUsersCount(
                            username,  orgID);
    
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
                String username, long orgID)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            SelectUsersCount q = new SelectUsersCount(
                            username,  orgID);
           
            // The finally block puts the thread's default executor back even if the query throws,
            // so the migration executor does not leak into later statements on this thread.
            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }
           
        return q.nextRow();
    }

    /**
     * Because the count query returns one row, the array normally has a single element.
     */
    public static ResultRow[] getArray(
                String username, long orgID)
        throws PersistenceException
        {
        List<ResultRow> v = getArrayList(
                            username,  orgID);

            return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(
                String username, long orgID)
        throws PersistenceException
        {
            SelectUsersCount q = new SelectUsersCount(
                            username,  orgID);

            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.getResults();
    }

    /**
     * For callers that construct the statement directly. Read the count afterwards with nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException {
            executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(
                String username, long orgID)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            SelectUsersCount q = new SelectUsersCount(
                            username,  orgID);

            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }

            return q.getResults();
    }

    /**
     * The username is a LIKE pattern, and UPPER on both sides makes it case-insensitive: "ab%"
     * matches "ABC" and "abd". orgID must equal ORGID exactly.
     */
    public SelectUsersCount(
            String username, long orgID
            ) {

                        m_username
                    = username;
                                m_orgID
                    = orgID;
            }

    protected void setParameters(PreparedStatement statement)
        throws SQLException
        {
        int i = 1;
        statement.setString(i++, m_username);
        // Binding order follows the placeholders: the pattern at index 1, then the organisation id
        // at index 2.
        statement.setLong(i++, m_orgID);

    }

    /**
     * WITH UR asks DB2 for uncommitted-read isolation, so the count may include rows from
     * transactions that have not committed.
     */
    private static final String s_SQLDB2
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND ORGID=? WITH UR ";
    /**
     * WITH (NOLOCK) is the SQL Server table hint for reading without shared locks, which gives the
     * same dirty-read behaviour as WITH UR.
     */
    private static final String s_SQLServer
        = "SELECT COUNT(*)FROM users WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND ORGID=? ";

    /**
     * Identical to the DB2 text.
     */
    private static final String s_SQLCloudscape
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND ORGID=? WITH UR ";
    /**
     * The MySQL text has no isolation clause, so it runs at the connection's own isolation level.
     */
    private static final String s_MySQL
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND ORGID=? ";
    
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL(
        "SELECT COUNT(*)FROM @tab(USERS)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND ORGID=? @notsql(WITH UR)");

    /**
     * Checks run in a fixed order: SQL Server first, then MySQL, and otherwise Cloudscape or DB2.
     * For example, on MySQL the first check fails and the second returns s_MySQL. Any database
     * that matches none of the three checks falls through to the DB2 text.
     */
    public String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        }
        if(isMySQL())
            return s_MySQL;
        return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
    }

    /**
     * Per-instance cursor, created on the first nextRow call and never reset.
     */
    private Iterator<ResultRow> s_it = null;
    // for nextRow() implementation

    private final String m_username;
    private final long m_orgID;

    public ResultRow
                    nextRow()
    {
        // this is a convenience method intended for single threaded use
        // in a one row return scenario:  it holds an internal interator and successively returns "rows" from it.
        if(s_it == null)
            s_it = getResults().iterator();
        // Returns null once the single count row has been consumed, so a second nextRow on the
        // same statement yields null.
        if(!s_it.hasNext())
            return null;
        return (ResultRow) s_it.next();
    }
}

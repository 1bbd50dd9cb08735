/*
 * Counts the users in one organisation whose USERNAME and FMAILFILE both match LIKE patterns,
 * ignoring case, and returns the count as the single column of a ResultRow. The static helpers
 * build the statement from the two patterns and the organisation id, run it with the configured
 * auto-commit flag, and return the first row, a list or an array. The EnterpriseMigration variants
 * run the same query while a migration executor is the thread's default and restore the default
 * afterwards. getSqlString chooses the SQL text for the connected database, and setParameters
 * binds the three values in placeholder order.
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

public final class SelectUsersMFCount 
        extends AbstractListSelectStatement<SelectUsersMFCount.ResultRow> 
{
    /**
     * The only field is the COUNT(*) result, read as a long.
     */
    public static final class ResultRow implements Cloneable {
        // the bean class for the result row
        public long count;
        
        public String toString() {
            return "count=" + count;
        }

        /**
         * A shallow clone suffices for one primitive field. The catch cannot fire because the
         * class implements Cloneable.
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

            // Position 1 is the sole selected column, COUNT(*).
            rrow.count = rs.getLong(i++);

            return rrow;
    }
    
    /**
     * The aggregate always produces one row, so this returns a row whose count is 0 when nothing
     * matches, not null.
     */
    public static ResultRow getOneRow(
                String username, String fmailfile, long orgID)
        throws PersistenceException
        {
            SelectUsersMFCount q = new SelectUsersMFCount(
                            username,  fmailfile,  orgID);
    
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
                String username, String fmailfile, long orgID)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            SelectUsersMFCount q = new SelectUsersMFCount(
                            username,  fmailfile,  orgID);
           
            // The finally block restores the thread's default executor whether or not the query
            // throws. Without it, the migration executor would remain active for later statements
            // on the thread.
            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }
           
        return q.nextRow();
    }

    /**
     * Copies getArrayList's result into an array of the same length, normally one element for this
     * count.
     */
    public static ResultRow[] getArray(
                String username, String fmailfile, long orgID)
        throws PersistenceException
        {
        List<ResultRow> v = getArrayList(
                            username,  fmailfile,  orgID);

            return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(
                String username, String fmailfile, long orgID)
        throws PersistenceException
        {
            SelectUsersMFCount q = new SelectUsersMFCount(
                            username,  fmailfile,  orgID);

            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.getResults();
    }

    /**
     * Lets a caller that built the statement itself run it and then read the count with nextRow.
     */
    public void execute() throws PersistenceException {
            executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(
                String username, String fmailfile, long orgID)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            SelectUsersMFCount q = new SelectUsersMFCount(
                            username,  fmailfile,  orgID);

            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }

            return q.getResults();
    }

    /**
     * Both string arguments are LIKE patterns compared after UPPER, so "ab%" with "mail%" matches
     * a user "ABC" with file "MAIL1.NSF". A pattern without wildcards must match the whole value,
     * ignoring case. orgID is compared for equality.
     */
    public SelectUsersMFCount(
            String username, String fmailfile, long orgID
            ) {

                        m_username
                    = username;
                                m_fmailfile
                    = fmailfile;
                                m_orgID
                    = orgID;
            }

    protected void setParameters(PreparedStatement statement)
        throws SQLException
        {
        // Binding order must follow the placeholder order in every SQL variant: username pattern,
        // then fmailfile pattern, then organisation id. Swapping the first two would match the
        // patterns against the wrong columns.
        int i = 1;
        statement.setString(i++, m_username);
        statement.setString(i++, m_fmailfile);
        statement.setLong(i++, m_orgID);

    }

    /**
     * WITH UR selects DB2 uncommitted-read isolation, so rows from uncommitted transactions can be
     * counted.
     */
    private static final String s_SQLDB2
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILFILE)LIKE UPPER(?)AND ORGID=? WITH UR ";
    /**
     * NOLOCK gives SQL Server the same uncommitted-read behaviour through a table hint placed
     * after the table name.
     */
    private static final String s_SQLServer
        = "SELECT COUNT(*)FROM users WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILFILE)LIKE UPPER(?)AND ORGID=? ";

    /**
     * Same text as the DB2 variant.
     */
    private static final String s_SQLCloudscape
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILFILE)LIKE UPPER(?)AND ORGID=? WITH UR ";
    /**
     * The MySQL text has no isolation clause, so it runs under the connection's default isolation.
     */
    private static final String s_MySQL
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILFILE)LIKE UPPER(?)AND ORGID=? ";
    
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL(
        "SELECT COUNT(*)FROM @tab(USERS)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILFILE)LIKE UPPER(?)AND ORGID=? @notsql(WITH UR)");

    /**
     * SQL Server is tested first, then MySQL, and otherwise Cloudscape or the DB2 text. For
     * example, on Cloudscape the first two checks fail and the ternary returns s_SQLCloudscape.
     * Any other database gets the DB2 text.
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
     * Per-instance iterator, set up on the first nextRow call and never rewound.
     */
    private Iterator<ResultRow> s_it = null;
    // for nextRow() implementation

    private final String m_username;
    private final String m_fmailfile;
    private final long m_orgID;

    public ResultRow
                    nextRow()
    {
        // this is a convenience method intended for single threaded use
        // in a one row return scenario:  it holds an internal interator and successively returns "rows" from it.
        if(s_it == null)
            s_it = getResults().iterator();
        // After the single count row has been returned, further calls return null.
        if(!s_it.hasNext())
            return null;
        return (ResultRow) s_it.next();
    }
}

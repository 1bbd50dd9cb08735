/*
 * Counts the users in one organisation whose USERNAME and FMAILSERVER both match LIKE patterns,
 * ignoring case, and returns the count in a one-column ResultRow. Each static helper builds the
 * statement from the two patterns and the organisation id, runs it with the configured auto-commit
 * flag, and returns the first row, a list or an array. The EnterpriseMigration variants install a
 * migration executor as the thread default for the run and reset it in a finally block.
 * getSqlString supplies the SQL text for the connected database type, and setParameters binds the
 * values in the order of the placeholders.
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

public final class SelectUsersMSCount 
        extends AbstractListSelectStatement<SelectUsersMSCount.ResultRow> 
{
    /**
     * Carries the single COUNT(*) value as a long.
     */
    public static final class ResultRow implements Cloneable {
        // the bean class for the result row
        public long count;
        
        public String toString() {
            return "count=" + count;
        }

        /**
         * A shallow clone is a full copy here because the only field is primitive. The class
         * implements Cloneable, so the null path is not reached.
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

            // COUNT(*) is column 1 and the only column.
            rrow.count = rs.getLong(i++);

            return rrow;
    }
    
    /**
     * An aggregate query without GROUP BY always yields one row, so the result is a row with count
     * 0 when no user matches, not null.
     */
    public static ResultRow getOneRow(
                String username, String fmailserver, long orgID)
        throws PersistenceException
        {
            SelectUsersMSCount q = new SelectUsersMSCount(
                            username,  fmailserver,  orgID);
    
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(
                String username, String fmailserver, long orgID)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            SelectUsersMSCount q = new SelectUsersMSCount(
                            username,  fmailserver,  orgID);
           
            // The finally block resets the thread default even when execution fails. Otherwise,
            // every later statement on this thread would still go through the migration executor.
            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }
           
        return q.nextRow();
    }

    /**
     * Returns an array copy of getArrayList's result, which for this count normally holds one
     * element.
     */
    public static ResultRow[] getArray(
                String username, String fmailserver, long orgID)
        throws PersistenceException
        {
        List<ResultRow> v = getArrayList(
                            username,  fmailserver,  orgID);

            return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }
    
    public static List<ResultRow> getArrayList(
                String username, String fmailserver, long orgID)
        throws PersistenceException
        {
            SelectUsersMSCount q = new SelectUsersMSCount(
                            username,  fmailserver,  orgID);

            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

            return q.getResults();
    }

    /**
     * For a caller that constructs the statement itself. The count is then read through nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException {
            executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(
                String username, String fmailserver, long orgID)
        throws PersistenceException
        {
            // run this statement with the enterprise migration executor for the current thread
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

            SelectUsersMSCount q = new SelectUsersMSCount(
                            username,  fmailserver,  orgID);

            try {
                        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
            }
            finally {
                        StatementExecuter.resetThreadDefaultStatementExecuter();
            }

            return q.getResults();
    }

    /**
     * Both string arguments are LIKE patterns compared after UPPER on both sides. For example, "%"
     * with "srv%" counts every user in the organisation whose server starts with "SRV", in any
     * case. orgID must match ORGID exactly.
     */
    public SelectUsersMSCount(
            String username, String fmailserver, long orgID
            ) {

                        m_username
                    = username;
                                m_fmailserver
                    = fmailserver;
                                m_orgID
                    = orgID;
            }

    protected void setParameters(PreparedStatement statement)
        throws SQLException
        {
        // Parameters are bound in placeholder order: username pattern, fmailserver pattern,
        // organisation id. All four SQL variants use this same order, so one binding method serves
        // them all.
        int i = 1;
        statement.setString(i++, m_username);
        statement.setString(i++, m_fmailserver);
        statement.setLong(i++, m_orgID);

    }

    /**
     * WITH UR requests DB2 uncommitted-read isolation, so the count can reflect uncommitted
     * changes.
     */
    private static final String s_SQLDB2
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILSERVER)LIKE UPPER(?)AND ORGID=? WITH UR ";
    /**
     * On SQL Server, the NOLOCK table hint replaces the trailing WITH UR clause and has the same
     * dirty-read effect.
     */
    private static final String s_SQLServer
        = "SELECT COUNT(*)FROM users WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILSERVER)LIKE UPPER(?)AND ORGID=? ";

    /**
     * Identical to the DB2 text.
     */
    private static final String s_SQLCloudscape
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILSERVER)LIKE UPPER(?)AND ORGID=? WITH UR ";
    /**
     * Carries no isolation clause, so MySQL uses the connection's default isolation.
     */
    private static final String s_MySQL
        = "SELECT COUNT(*)FROM users WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILSERVER)LIKE UPPER(?)AND ORGID=? ";
    
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL(
        "SELECT COUNT(*)FROM @tab(USERS)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(FMAILSERVER)LIKE UPPER(?)AND ORGID=? @notsql(WITH UR)");

    /**
     * The order of checks matters: isSQLServer, then isMySQL, and then Cloudscape against the DB2
     * fallback. For example, on DB2 all three checks fail and s_SQLDB2 is returned. An
     * unrecognised database also receives the DB2 text.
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
     * Per-instance cursor created lazily by nextRow and never reset.
     */
    private Iterator<ResultRow> s_it = null;
    // for nextRow() implementation

    private final String m_username;
    private final String m_fmailserver;
    private final long m_orgID;

    public ResultRow
                    nextRow()
    {
        // this is a convenience method intended for single threaded use
        // in a one row return scenario:  it holds an internal interator and successively returns "rows" from it.
        if(s_it == null)
            s_it = getResults().iterator();
        // Once the single count row has been consumed, every later call returns null.
        if(!s_it.hasNext())
            return null;
        return (ResultRow) s_it.next();
    }
}

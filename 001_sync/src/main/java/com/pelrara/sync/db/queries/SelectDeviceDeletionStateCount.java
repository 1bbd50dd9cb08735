/*
 * Counts DEVICE rows for one organisation whose username matches a case-insensitive LIKE pattern
 * and whose deletion state equals a given value. Each static helper builds a new statement, which
 * binds its three values in setParameters and runs through executeStatement with the configured
 * auto-commit flag. The helper then returns either the first row from nextRow or the whole list
 * from getResults. getSqlString supplies the SQL text for the detected database, and
 * buildResultRowObject turns each result row into a ResultRow holding the count. The migration
 * variants set the thread's default statement executer before execution and reset it in a finally
 * block.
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

/**
 * This class deals with database table DEVICE.
 * It is an implementation of the SELECT statement.
 **/
@SuppressWarnings("unused")
public final class SelectDeviceDeletionStateCount extends AbstractListSelectStatement<SelectDeviceDeletionStateCount.ResultRow> {
    /**
     * Dialects are checked in a fixed order: SQL Server, then MySQL, then Cloudscape, and any
     * other database gets the DB2 text; the Cloudscape and DB2 texts are identical, both ending in
     * WITH UR.
     */
    @Override
    public String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        } else if (isMySQL()) {
            return s_MySQL;
        }
        return (isCloudscape()) ? s_SQLCloudscape : s_SQLDB2;
    }

    /**
     * Holds one result row; COUNT(*) without GROUP BY always yields exactly one row, so a
     * successful run produces a single ResultRow.
     */
    public static final class ResultRow implements Cloneable {
        public long count;

        @Override
        public String toString() {
            return "count=" + count;
        }

        /**
         * The only field is a primitive, so the shallow clone is a fully independent copy.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)clone();
            }
            catch (CloneNotSupportedException e) {
                // can't happen
                return null;
            }
        }
    }

    //####################################################################
    //FIELDS
    //####################################################################
    private Iterator<ResultRow> s_it = null;
    /**
     * Bound as the first parameter and used as a LIKE pattern after both sides are upper-cased, so
     * % and _ in it act as wildcards and case is ignored.
     */
    private final String m_username;
    /**
     * Compared with = in every dialect text, so only devices in exactly this state are counted.
     */
    private final int m_deletion_state;
    /**
     * Bound last; limits the count to one organisation.
     */
    private final long m_orgID;

    //####################################################################
    //SQL
    //####################################################################
    private static final String s_SQLDB2 = "SELECT COUNT(*)"+
                                        "FROM device "+
                                        "WHERE "+
                                          "UPPER(USERNAME)"+
                                            "LIKE "+
                                          "UPPER(?)"+
                                            "AND DELETION_STATE=? "+
                                            "AND ORGID=? "+
                                "WITH UR ";

    /**
     * NOLOCK lets the count read without waiting on row locks, the role WITH UR plays in the DB2
     * and Cloudscape texts, so the count may include uncommitted changes.
     */
    private static final String s_SQLServer = "SELECT COUNT(*)"+
                                        "FROM device WITH (NOLOCK) "+
                                        "WHERE "+
                                          "UPPER(USERNAME)"+
                                            "LIKE "+
                                          "UPPER(?)"+
                                            "AND DELETION_STATE=? "+
                                            "AND ORGID=? ";

    private static final String s_SQLCloudscape = "SELECT COUNT(*)"+
                                        "FROM device "+
                                        "WHERE "+
                                          "UPPER(USERNAME)"+
                                            "LIKE "+
                                          "UPPER(?)"+
                                            "AND DELETION_STATE=? "+
                                            "AND ORGID=? "+
                                "WITH UR ";

    /**
     * As in the other texts, fragments join without spaces, giving COUNT(*)FROM and UPPER(?)AND;
     * this parses only because each such fragment ends in a parenthesis, so a fragment edited to
     * end in a word needs a trailing space.
     */
    private static final String s_MySQL = "SELECT COUNT(*)"+
                                        "FROM device "+
                                        "WHERE "+
                                          "UPPER(USERNAME)"+
                                            "LIKE "+
                                          "UPPER(?)"+
                                            "AND DELETION_STATE=? "+
                                            "AND ORGID=? ";

    //The name of the affected table.
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND DELETION_STATE=? AND ORGID=? @notsql(WITH UR)");

    /**
     * The row is created before the null check, but a null ResultSet still returns null rather
     * than an empty row; column 1 is the COUNT(*) value read as a long.
     */
    @Override
    protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException {
        final ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;
        rrow.count = rs.getLong(1);
        return rrow;
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static ResultRow getOneRow(final String username, final int deletion_state, final long orgID) throws PersistenceException {
        // A fresh statement per call means no iterator or result state is shared between calls.
        final SelectDeviceDeletionStateCount q = new SelectDeviceDeletionStateCount(username, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns the single count row, or null if the result list is empty.
        return q.nextRow();
    }

    //####################################################################
    //MIGRATION METHODS TOOL
    //#####################################################################
    public static ResultRow getOneRowEnterpriseMigration(final String username, final int deletion_state, final long orgID) throws PersistenceException {
        // The thread default is replaced before the statement is built and executed; the finally
        // block resets it even when executeStatement throws, so the migration executer does not
        // stay set on this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectDeviceDeletionStateCount q = new SelectDeviceDeletionStateCount(username, deletion_state, orgID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reads the already fetched row after the thread default has been reset.
        return q.nextRow();
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static ResultRow[] getArray(final String username, final int deletion_state, final long orgID) throws PersistenceException {
        // Delegates to getArrayList; because of COUNT(*) the array holds one element, for example
        // {count=3}.
        final List<ResultRow> v = getArrayList(username, deletion_state, orgID);
        return v.toArray(new ResultRow[v.size()]);
    }

    //####################################################################
    //Executes a SELECT in the database.
    //#####################################################################
    public static List<ResultRow> getArrayList(final String username, final int deletion_state, final long orgID) throws PersistenceException {
        final SelectDeviceDeletionStateCount q = new SelectDeviceDeletionStateCount(username, deletion_state, orgID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }


    /**
     * For callers that construct the statement themselves; read the count afterwards with nextRow
     * or getResults.
     */
    public void execute() throws PersistenceException {
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    
    //####################################################################
    //MIGRATION METHODS TOOL
    //#####################################################################
    public static List<ResultRow> getArrayListEnterpriseMigration(final String username, final int deletion_state, final long orgID) throws PersistenceException {
        // Same set, execute and reset sequence as getOneRowEnterpriseMigration, but returns the
        // whole result list.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectDeviceDeletionStateCount q = new SelectDeviceDeletionStateCount(username, deletion_state, orgID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    //####################################################################
    //CONSTRUCTOR
    //#####################################################################
    public SelectDeviceDeletionStateCount(final String username, final int deletion_state, final long orgID) {
      // Values are stored unchanged and only bound when the statement runs, in setParameters.
      m_username = username;
      m_deletion_state = deletion_state;
      m_orgID = orgID;
    }

    /**
     * Binds in the order the placeholders appear in every dialect text. For example, username
     * "ann%", state 2 and org 7 count org 7's devices in state 2 whose username starts with ANN in
     * any case.
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException {
        statement.setString(1, m_username);
        statement.setInt(2, m_deletion_state);
        statement.setLong(3, m_orgID);
    }

    /**
     * The iterator is taken from getResults on the first call and then only advanced, so
     * successive calls walk the rows once and return null after the last. Call this only after
     * execution, because the iterator is fixed at that first call.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = this.getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}

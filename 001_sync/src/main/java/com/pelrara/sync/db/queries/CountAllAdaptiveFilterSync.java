/*
 * Counts every row in adaptive_filter_sync and returns the total in a single ResultRow. One SQL
 * text serves all databases. executeStatement runs it with the configured auto-commit flag, and
 * buildResultRowObject maps column 1 into the row's count. The static helpers give back that row
 * through nextRow, or the list and array through getResults. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread default only for the duration of execution.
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

public final class CountAllAdaptiveFilterSync extends AbstractListSelectStatement<CountAllAdaptiveFilterSync.ResultRow> {

    private static final String s_SQL 
            = "SELECT COUNT(*)"
            + "FROM adaptive_filter_sync "
            ;

    /**
     * No dialect check is made, so the count runs without NOLOCK or WITH UR and follows the
     * connection's isolation.
     */
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Cursor held per instance. It is null until nextRow first runs and then advances one row per
     * call.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Carries the table's row count. For a table of 5 rows, count is 5.
     */
    public static final class ResultRow implements Cloneable {

        public int count;

        public ResultRow() {
            super();
        }

        public String toString() {
            return "count=". concat(String.valueOf(count));
        }

        /**
         * Object.clone succeeds since Cloneable is implemented, so this returns a field-for-field
         * copy.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select count(*)"
+"from @tab(ADAPTIVE_FILTER_SYNC)");

    /**
     * COUNT(*) is the only selected column, so index 1 is read.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null==rs)
            return null;
        rrow.count = rs.getInt(1);
        return rrow;
    }

    /**
     * An ungrouped COUNT(*) always yields one row, so this returns it. An empty table gives count
     * 0, not null.
     */
    public static ResultRow getOneRow( ) throws PersistenceException {
        CountAllAdaptiveFilterSync q = new CountAllAdaptiveFilterSync( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * This method is only available for migrations.
     */
    public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException {
        // The migration executer is set before construction and execution. The finally block
        // resets it even if executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAllAdaptiveFilterSync q = new CountAllAdaptiveFilterSync( );
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Returns a one-element array built from getArrayList.
     */
    public static ResultRow[] getArray( ) throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray( new ResultRow[v.size()] );
   }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        CountAllAdaptiveFilterSync q = new CountAllAdaptiveFilterSync( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Executes on this instance. Rows are then read with nextRow or getResults.
     */
    public void execute( ) throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * This method is only available for migrations.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        // Returns the full list, running under the migration executer, which the finally block
        // removes again.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAllAdaptiveFilterSync q = new CountAllAdaptiveFilterSync( );
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * The query takes no parameters.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * This method should only be used directly when the statement was executed by execute().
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

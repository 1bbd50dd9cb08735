/*
 * Counts every row in the account table and returns the total in a single ResultRow. The same SQL
 * text is used on every database. executeStatement runs it with the configured auto-commit flag,
 * and buildResultRowObject reads column 1 into the row. The static helpers return that row through
 * nextRow or the list and array through getResults. The migration variants install an
 * EnterpriseMigrationStatementExecutor only while executing.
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

public final class CountAllAccount extends AbstractListSelectStatement<CountAllAccount.ResultRow> {

    private static final String s_SQL 
            = "SELECT COUNT(*)"
            + "FROM account "
            ;

    /**
     * A single SQL text is used with no dialect branch, so no NOLOCK or WITH UR hint is applied.
     */
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Per-instance iterator over getResults(). It is created lazily and keeps its position between
     * nextRow calls.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable {

        public int count;

        public ResultRow() {
            super();
        }

        public String toString() {
            return "count=". concat(String.valueOf(count));
        }

        /**
         * clone cannot fail because the class implements Cloneable, so the null branch is
         * unreachable.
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
+"from @tab(ACCOUNT)");

    /**
     * Reads COUNT(*) from column 1 as an int.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null==rs)
            return null;
        rrow.count = rs.getInt(1);
        return rrow;
    }

    /**
     * COUNT(*) with no GROUP BY always produces one row, so this returns it, with count 0 for an
     * empty table.
     */
    public static ResultRow getOneRow( ) throws PersistenceException {
        CountAllAccount q = new CountAllAccount( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * This method is only available for migrations.
     */
    public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException {
        // The thread default executer is swapped only around executeStatement, and the finally
        // block restores it even on failure.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAllAccount q = new CountAllAccount( );
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Copies the one-row list into an array of matching size.
     */
    public static ResultRow[] getArray( ) throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray( new ResultRow[v.size()] );
   }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        CountAllAccount q = new CountAllAccount( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * For callers that keep the instance and then read rows with nextRow.
     */
    public void execute( ) throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * This method is only available for migrations.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        // Returns the whole list under the migration executer, and the thread default is reset in
        // finally.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAllAccount q = new CountAllAccount( );
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * There are no placeholders to bind.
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

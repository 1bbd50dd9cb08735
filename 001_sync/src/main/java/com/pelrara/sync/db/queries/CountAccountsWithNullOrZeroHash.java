/*
 * Counts the account rows whose LOGIN_NAME_HASH is NULL or 0 and returns the number in a single
 * ResultRow. One SQL text, with no lock hints, serves every database. executeStatement runs it
 * with the configured auto-commit flag, and buildResultRowObject copies column 1 into the row.
 * Callers take the row through nextRow, or the list and array through getResults. The migration
 * variants set a thread default executer only around execution.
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

public final class CountAccountsWithNullOrZeroHash extends AbstractListSelectStatement<CountAccountsWithNullOrZeroHash.ResultRow> {

    /**
     * Both conditions are needed because a NULL value never matches =0. For hashes NULL, 0 and 42,
     * the count is 2.
     */
    private static final String s_SQL 
            = "SELECT COUNT(*)"
            + "FROM account "
            + "WHERE LOGIN_NAME_HASH IS NULL "
            + "OR LOGIN_NAME_HASH=0"
            ;

    /**
     * Returns the same string regardless of dialect, unlike queries that add NOLOCK or WITH UR, so
     * this read runs under the connection's normal isolation.
     */
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Cursor over this instance's results. It is created by the first nextRow call and then
     * advanced one row per call.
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
         * Cloneable is implemented, so clone succeeds and the int field is copied by value.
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
+"from @tab(account)"
+"where"
+" login_name_hash IS NULL"
+" OR login_name_hash=0");

    /**
     * Column 1 is the only column and holds the COUNT(*) value.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null==rs)
            return null;
        rrow.count = rs.getInt(1);
        return rrow;
    }

    /**
     * An aggregate without GROUP BY returns one row even when no accounts match, giving count 0,
     * so this yields that row rather than null.
     */
    public static ResultRow getOneRow( ) throws PersistenceException {
        CountAccountsWithNullOrZeroHash q = new CountAccountsWithNullOrZeroHash( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * This method is only available for migrations.
     */
    public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException {
        // The finally block resets the thread default executer even when execution throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAccountsWithNullOrZeroHash q = new CountAccountsWithNullOrZeroHash( );
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Wraps getArrayList. The resulting array has one element.
     */
    public static ResultRow[] getArray( ) throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray( new ResultRow[v.size()] );
   }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        CountAccountsWithNullOrZeroHash q = new CountAccountsWithNullOrZeroHash( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs the query on this instance. Use nextRow or getResults afterwards on the same object.
     */
    public void execute( ) throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * This method is only available for migrations.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        // Returns the full list, executing under the migration executer, which is reset in
        // finally.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAccountsWithNullOrZeroHash q = new CountAccountsWithNullOrZeroHash( );
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * No placeholders exist in the SQL, so nothing is bound.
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

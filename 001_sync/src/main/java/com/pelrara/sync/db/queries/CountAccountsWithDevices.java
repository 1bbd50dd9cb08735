/*
 * Counts the distinct account ids that appear in ts_sync_timestamp and returns the total as a
 * single ResultRow with a long count. getSqlString picks the text for the current database,
 * executeStatement runs it with the configured auto-commit flag, and buildResultRowObject reads
 * column 1 into the row. The callers take the row through nextRow, or the list and array through
 * getResults. The migration variants swap the thread's default statement executer only for the
 * duration of execution.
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

public final class CountAccountsWithDevices extends AbstractListSelectStatement<CountAccountsWithDevices.ResultRow> {

    private static final String s_SQLDB2 
            = "SELECT COUNT(DISTINCT TS_ACCOUNT_ID)"
            + "FROM ts_sync_timestamp"
            + " WITH UR ";

    private static final String s_SQLServer 
            = "SELECT COUNT(DISTINCT TS_ACCOUNT_ID)"
            + "FROM ts_sync_timestamp WITH (NOLOCK) "
            ;

    private static final String s_SQLCloudscape 
            = "SELECT COUNT(DISTINCT TS_ACCOUNT_ID)"
            + "FROM ts_sync_timestamp"
            + " WITH UR ";

    private static final String s_MySQL 
            = "SELECT COUNT(DISTINCT TS_ACCOUNT_ID)"
            + "FROM ts_sync_timestamp "
            ;

    /**
     * The branches are tested in the order SQL Server, MySQL, Cloudscape, and any other database
     * gets the DB2 text. SQL Server uses NOLOCK and DB2 and Cloudscape append WITH UR, so these
     * reads do not wait on locks and can see uncommitted rows.
     */
    public String getSqlString() {

        if (isSQLServer())
        {
            return s_SQLServer;
        }
        else if (isMySQL())
        {
            return s_MySQL;
        }
        else if (isCloudscape())
        {
            return s_SQLCloudscape;
        }
        else
        {
            return s_SQLDB2;
        }
    }

    /**
     * Iterator kept per instance between nextRow calls. It stays null until the first call.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Holds the distinct-account total. For timestamp rows with account ids 7, 7 and 9, count is
     * 2, because duplicates of an id are counted once.
     */
    public static final class ResultRow implements Cloneable {

        public long count;

        public ResultRow() {
            super();
        }

        public String toString() {
            return "count=". concat(String.valueOf(count));
        }

        /**
         * Object.clone cannot throw here because the class implements Cloneable, so the copy is
         * never null.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select count(DISTINCT ts_account_id)"
+"from @tab(ts_sync_timestamp)"
+"@sql(WITH)"
+"@sql((NOLOCK))"
+"@notsql(WITH UR)");

    /**
     * Reads the count with getLong to match the long field, so totals above the int range are
     * kept.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null==rs)
            return null;
        rrow.count = rs.getLong(1);
        return rrow;
    }

    /**
     * COUNT without GROUP BY always yields exactly one row, even on an empty table, where count is
     * 0. nextRow therefore returns that single row.
     */
    public static ResultRow getOneRow( ) throws PersistenceException {
        CountAccountsWithDevices q = new CountAccountsWithDevices( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * This method is only available for migrations.
     */
    public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException {
        // The executer is installed before the query is constructed and executed. The finally
        // block restores the thread default even if execution fails.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAccountsWithDevices q = new CountAccountsWithDevices( );
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * An empty list yields a zero-length array. Here the list holds one row.
     */
    public static ResultRow[] getArray( ) throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray( new ResultRow[v.size()] );
   }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        CountAccountsWithDevices q = new CountAccountsWithDevices( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Instance entry point for callers that want to walk results with nextRow afterwards.
     */
    public void execute( ) throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * This method is only available for migrations.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        // Like getOneRowEnterpriseMigration, but it returns the full result list instead of only
        // the first row.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAccountsWithDevices q = new CountAccountsWithDevices( );
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * The query has no parameters to bind.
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

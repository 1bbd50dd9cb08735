/*
 * Counts graduated_sync rows for each combination of PIM_TYPE and GS_STATE, giving one ResultRow
 * per group. getSqlString supplies a dialect-specific text of the same query, executeStatement
 * runs it with the configured auto-commit flag, and buildResultRowObject maps each result-set
 * row's three columns into a ResultRow. The static helpers return either the whole list or array,
 * or just the first row through nextRow. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread default only while the statement executes.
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

public final class CountAISByState extends AbstractListSelectStatement<CountAISByState.ResultRow> {

    private static final String s_SQLDB2 
            = "SELECT COUNT(*),GS_STATE,PIM_TYPE "
            + "FROM graduated_sync "
            + "GROUP BY PIM_TYPE,GS_STATE "
            + "WITH UR ";

    private static final String s_SQLServer 
            = "SELECT COUNT(*),GS_STATE,PIM_TYPE "
            + "FROM graduated_sync WITH (NOLOCK)"
            + " GROUP BY PIM_TYPE,GS_STATE "
            ;

    private static final String s_SQLCloudscape 
            = "SELECT COUNT(*),GS_STATE,PIM_TYPE "
            + "FROM graduated_sync "
            + "GROUP BY PIM_TYPE,GS_STATE "
            + "WITH UR ";

    private static final String s_MySQL 
            = "SELECT COUNT(*),GS_STATE,PIM_TYPE "
            + "FROM graduated_sync "
            + "GROUP BY PIM_TYPE,GS_STATE "
            ;

    /**
     * Checks SQL Server first, then MySQL, then Cloudscape, and falls back to the DB2 text for any
     * other database. SQL Server reads with the NOLOCK table hint and DB2 and Cloudscape with WITH
     * UR, so their counts may include uncommitted rows. MySQL gets no hint.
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
     * Per-instance cursor over getResults(). It is created on the first nextRow call and kept, so
     * each later call advances by one row.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * One group of the count. For table rows with states and types (1, 2), (1, 2) and (3, 2), the
     * query yields count 2 with aisState 1 and pimType 2, and count 1 with aisState 3 and pimType
     * 2.
     */
    public static final class ResultRow implements Cloneable {

        public int count;

        public int aisState;

        public int pimType;

        public ResultRow() {
            super();
        }

        public String toString() {
            return "count=". concat(String.valueOf(count))
                +"\naisState=".concat(String.valueOf(aisState))
                +"\npimType=".concat(String.valueOf(pimType));
        }

        /**
         * Because the class implements Cloneable, Object.clone succeeds and the null branch is not
         * reached. The shallow copy is complete because every field is a primitive.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select count(*),GS_STATE,PIM_TYPE"
+" from @tab(GRADUATED_SYNC)"
+"@sql(WITH)"
+"@sql((NOLOCK))"
+"GROUP BY PIM_TYPE,GS_STATE "
+"@notsql(WITH UR)");

    /**
     * The column indexes follow the SELECT order COUNT(*), GS_STATE, PIM_TYPE. Reordering that
     * list in any dialect string must be matched here.
     */
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null==rs)
            return null;
        rrow.count = rs.getInt(1);
        rrow.aisState = rs.getInt(2);
        rrow.pimType = rs.getInt(3);
        return rrow;
    }

    /**
     * With no ORDER BY, this returns whichever group the database yields first. An empty
     * graduated_sync table produces no groups, so this returns null.
     */
    public static ResultRow getOneRow( ) throws PersistenceException {
        CountAISByState q = new CountAISByState( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    /**
     * This method is only available for migrations.
     */
    public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException {
        // The finally block resets the thread default even when executeStatement throws, so the
        // migration executer is not left installed for this thread's later statements.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAISByState q = new CountAISByState( );
        try {
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Sizing the target array to the list lets toArray fill it directly. An empty result gives a
     * zero-length array.
     */
    public static ResultRow[] getArray( ) throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray( new ResultRow[v.size()] );
   }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        CountAISByState q = new CountAISByState( );
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs the query on this instance so that the caller can then walk the rows with nextRow or
     * read getResults.
     */
    public void execute( ) throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * This method is only available for migrations.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        // Same pattern as getOneRowEnterpriseMigration, except that it returns every group instead
        // of the first one.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        CountAISByState q = new CountAISByState( );
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * None of the dialect strings has placeholders, so nothing is bound.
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

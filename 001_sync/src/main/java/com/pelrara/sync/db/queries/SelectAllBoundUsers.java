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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
* Bind 
*
* select account_id,server_id,locked 
* from bind
* where DEVICE_ID=1 and @bitand(lock_type;1)
*/
public final class SelectAllBoundUsers extends
        AbstractListSelectStatement<SelectAllBoundUsers.ResultRow> {

    /**
     * The default dialect, used when none of the other database checks match. bitand(LOCK_TYPE,
     * 1)=1 keeps rows whose lowest lock bit is set; for example, LOCK_TYPE 3 matches and LOCK_TYPE
     * 2 does not.
     */
    private static final String s_SQLDB2 = "SELECT ACCOUNT_ID,SERVER_ID,LOCKED FROM bind WHERE DEVICE_ID=1 AND bitand(LOCK_TYPE, 1)=1";

    /**
     * These three strings are identical and express the same bit test with the & operator. They
     * are kept separate so each dialect can change on its own.
     */
    private static final String s_SQLServer = "SELECT ACCOUNT_ID,SERVER_ID,LOCKED FROM bind WHERE DEVICE_ID=1 AND (LOCK_TYPE & 1)=1";
    private static final String s_SQLCloudscape = "SELECT ACCOUNT_ID,SERVER_ID,LOCKED FROM bind WHERE DEVICE_ID=1 AND (LOCK_TYPE & 1)=1";
    private static final String s_MySQL = "SELECT ACCOUNT_ID,SERVER_ID,LOCKED FROM bind WHERE DEVICE_ID=1 AND (LOCK_TYPE & 1)=1";

    /**
     * The table name is parsed from the template form of the query. It chooses the calendar used
     * to read the LOCKED timestamp.
     */
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("select account_id,server_id,locked from "
                                 + "@tab(BIND)"
                                 + "where DEVICE_ID=1 and "
                                 + "@bitand(lock_type;1)");

    @Override
    public String getSqlString() {
        // The order of checks matters only for the first match; anything not recognised falls
        // through to the DB2 form.
        if (isSQLServer())
            return s_SQLServer;
        if (isMySQL())
            return s_MySQL;
        if (isCloudscape())
            return s_SQLCloudscape;
        return s_SQLDB2;
    } // getSqlString

    /**
     * Per-instance cursor for nextRow. It stays null until the first call.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * SelectAllBoundUsers.ResultRow - holds a row from the select statement
     * result set. <br>
     * All public fields and accessible.
     */
    public static final class ResultRow implements Cloneable {
        public long accountid;
        public long serverId;
        public Timestamp locked;

        @Override
        public String toString() {
            return "accountid=" + this.accountid + "\n" + "serverId="
                   + this.serverId + "\n" + "locked=" + this.locked;
        }

        /**
         * A shallow copy: the copy shares the same Timestamp object as the original, so mutating
         * it through one row affects the other.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Builds a SelectAllBoundUsers.ResultRow from the current row of the
     * result set.
     * 
     * @return the ResultRow, or null if the result set is null.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs)
            throws SQLException {
        // Allocated before the null check; a null result set returns null.
        ResultRow rrow = new ResultRow();
        if (null == rs)
            return null;
        rrow.accountid = rs.getLong(1);
        rrow.serverId = rs.getLong(2);
        // The timestamp is read with the table's calendar, so the stored value is interpreted in
        // that table's time zone rather than the JVM default.
        rrow.locked = rs.getTimestamp(
                                      3,
                                      SqlCalendarUtils
                                              .getCalendarInstanceForTable(tableName));
        return rrow;
    } // buildResultRowObject()

    /**
     * execute and return a single result row.
     * 
     * @return a result row object
     * @throws PersistenceException
     */
    public static ResultRow getOneRow() throws PersistenceException {
        SelectAllBoundUsers q = new SelectAllBoundUsers();
        q.executeStatement(
                           Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        // Only the first matching row is returned, or null if none match.
        return q.nextRow();
    }

    /**
     * Execute with the enterprise migration statement executor and return a
     * single result row.
     * 
     * @return ResultRow
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration()
            throws PersistenceException {
        // Thread-local executor override. It is always reset in finally, even if execution throws,
        // before the results are read.
        StatementExecuter
                .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllBoundUsers q = new SelectAllBoundUsers();
        try {
            q.executeStatement(
                               Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                               false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Execute and return the result as a ResultRow[]
     * 
     * @return Array of ResultRow. May be empty if no rows exist, but is never
     *         null.
     * @throws PersistenceException
     */
    public static ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();
        // A presized array is filled directly; no matches give a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Execute and return the result as a List
     * 
     * @return List of ResultRow. May be empty if no rows exist, but is never
     *         null.
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList() throws PersistenceException {
        SelectAllBoundUsers q = new SelectAllBoundUsers();
        q.executeStatement(
                           Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        return q.getResults();
    }

    /**
     * Execute. If autocommit is enabled then connections will automatically be
     * committed. Convenience method.
     */
    public void execute() throws PersistenceException {
        executeStatement(
                         Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                         false);
    } // execute()

    /**
     * Like getArrayList, but uses the enterprise migration executor for this thread during
     * execution only.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration()
            throws PersistenceException {
        StatementExecuter
                .setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllBoundUsers q = new SelectAllBoundUsers();
        try {
            q.executeStatement(
                               Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                               false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Statement does not contain any parameters, so nothing is set.
     */
    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
    } // setParameters()

    /**
     * Utility method for iterative access to rows. Get the current row, and
     * then advance the cursor.
     * 
     * @return A SelectAllBoundUsers.ResultRow if more results exist,
     *             otherwise null.
     */
    public ResultRow nextRow() {
        // The cursor is fixed to the results held at the first call; later calls advance it.
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    } // nextRow()

} // SelectAllBoundUsers class

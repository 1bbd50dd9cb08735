/*
 * Reads every row of ts_global_id as a DOMNAME, LID, UID_NEXT and UID_OFFSET record. Each static
 * helper builds a fresh query, runs it through the inherited executeStatement with the configured
 * auto-commit flag, and returns the first row, the whole list or an array. The EnterpriseMigration
 * helpers do the same with a thread-default executor swapped in around the run.
 * buildResultRowObject maps each result row, and nextRow walks the collected list.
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
 *  format of the native sql SELECT statement. Returns the following columns: DOMNAME LID UID_NEXT UID_OFFSET
 * 
 */
public final class SelectTsGlobalIDAllRows extends AbstractListSelectStatement<SelectTsGlobalIDAllRows.ResultRow> {

    /**
     * There are no placeholders, so setParameters binds nothing; the column order here fixes the
     * indexes read in buildResultRowObject.
     */
    private static final String s_SQL = "SELECT DOMNAME,LID,UID_NEXT,UID_OFFSET FROM ts_global_id ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DOMNAME,LID,UID_NEXT,UID_OFFSET from @tab(TS_GLOBAL_ID)");

    public SelectTsGlobalIDAllRows() {
    }

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Per-instance cursor for nextRow, null until its first call.
     */
    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable {
        public String name;

        public long lid;

        public long uidNext;

        public int uidOffset;

        @Override
        public String toString() {
            return "name=" + name + "\n" + "lid=" + lid + "\n" + "uidNext=" + uidNext + "\n" + "uidOffset=" + uidOffset;
        }

        /**
         * Object.clone copies each field, and since they are primitives and a String the copy
         * shares nothing mutable; the catch is not reached because the class implements Cloneable.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) this.clone();
            } catch (CloneNotSupportedException cnse) {
                return null;
            }
        }
    }

    /**
     * Columns are read by index 1 to 4 in select-list order; a SQL NULL in a numeric column
     * arrives as 0 under JDBC, while a NULL DOMNAME stays null. Returns null when given no result
     * set.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.name = rs.getString(1);
        rrow.lid = rs.getLong(2);
        rrow.uidNext = rs.getLong(3);
        rrow.uidOffset = rs.getInt(4);
        return rrow;
    }

    /**
     * Returns the first collected row, or null for an empty table; later rows are dropped.
     */
    public static ResultRow getOneRow() throws PersistenceException {
        SelectTsGlobalIDAllRows q = new SelectTsGlobalIDAllRows();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
        // Set before the run and cleared in the finally block even when execution throws, so later
        // statements on this thread use the default executor again.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDAllRows q = new SelectTsGlobalIDAllRows();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray() throws PersistenceException {
        List<ResultRow> v = getArrayList();
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList() throws PersistenceException {
        SelectTsGlobalIDAllRows q = new SelectTsGlobalIDAllRows();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDAllRows q = new SelectTsGlobalIDAllRows();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
    }

    /**
     * Returns rows in list order, one per call, then null: with three rows the fourth call gives
     * null. The iterator is taken on the first call, so call this after the statement has run.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        } else {
            return s_it.next();
        }
    }
}

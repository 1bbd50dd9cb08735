/*
 * Finds the LID of each ts_global_id row whose UID_OFFSET equals a given value. The offset is
 * fixed in the constructor and bound to the single placeholder by setParameters when the inherited
 * executeStatement runs. Static helpers wrap construction and execution and return the first
 * match, all matches or an array, and the EnterpriseMigration variants run under a temporarily
 * installed thread-default executor. nextRow steps through the collected matches.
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
 *  format of the native sql SELECT statement. Returns the following columns: LID
 * 
 */
public final class SelectTsGlobalIDOffset extends AbstractListSelectStatement<SelectTsGlobalIDOffset.ResultRow> {

    /**
     * The single ? is filled from m_uidOffset in setParameters.
     */
    private static final String s_SQL = "SELECT LID FROM ts_global_id WHERE UID_OFFSET=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select LID from @tab(TS_GLOBAL_ID)"
            + "where UID_OFFSET=?");

    public String getSqlString() {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it = null;

    public static final class ResultRow implements Cloneable {
        public long lid;

        @Override
        public String toString() {
            return "lid=" + lid;
        }

        /**
         * Shallow clone; with only a long field the copy is fully independent, and the catch is
         * not reached because the class implements Cloneable.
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
     * Reads LID by index 1; a SQL NULL LID arrives as 0 under JDBC, so it cannot be told apart
     * from a real LID of 0. Returns null when given no result set.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.lid = rs.getLong(1);
        return rrow;
    }

    /**
     * If several rows share the offset, only the first in result order is returned; null means no
     * row matched.
     */
    public static ResultRow getOneRow(int uidOffset) throws PersistenceException {
        SelectTsGlobalIDOffset q = new SelectTsGlobalIDOffset(uidOffset);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(int uidOffset) throws PersistenceException {
        // The executor is installed before the query is built and removed in finally, so an
        // exception during execution does not leave it set for the thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDOffset q = new SelectTsGlobalIDOffset(uidOffset);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(int uidOffset) throws PersistenceException {
        List<ResultRow> v = getArrayList(uidOffset);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(int uidOffset) throws PersistenceException {
        SelectTsGlobalIDOffset q = new SelectTsGlobalIDOffset(uidOffset);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(int uidOffset) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDOffset q = new SelectTsGlobalIDOffset(uidOffset);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Set once per instance; running the same instance again binds the same offset.
     */
    private final int m_uidOffset;

    public SelectTsGlobalIDOffset(int uidOffset) {
        super();
        m_uidOffset = uidOffset;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setInt(1, m_uidOffset);
    }

    /**
     * One collected row per call, then null once exhausted; the iterator is created on the first
     * call and kept, so later calls continue from where the last one stopped.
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

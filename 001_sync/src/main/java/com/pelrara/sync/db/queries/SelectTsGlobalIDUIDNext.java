/*
 * Reads UID_NEXT and UID_OFFSET from the ts_global_id row with a given LID. The LID passed to the
 * constructor is bound as a long by setParameters when the inherited executeStatement runs, and
 * buildResultRowObject turns each result row into a ResultRow. Static helpers return the first
 * row, the list or an array. The EnterpriseMigration helpers wrap the run in a temporarily set
 * thread-default executor that a finally block clears.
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
 *  format of the native sql SELECT statement. Returns the following columns: UID_NEXT UID_OFFSET
 * 
 */
public final class SelectTsGlobalIDUIDNext extends AbstractListSelectStatement<SelectTsGlobalIDUIDNext.ResultRow> {

    /**
     * Column order here must match the indexes 1 and 2 read in buildResultRowObject.
     */
    private static final String s_SQL = "SELECT UID_NEXT,UID_OFFSET FROM ts_global_id WHERE LID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select UID_NEXT,UID_OFFSET from @tab(TS_GLOBAL_ID)"
            + "where LID=?");

    public String getSqlString() {
        return s_SQL;
    }

    private Iterator<ResultRow> s_it = null;

    /**
     * UID_NEXT is held as a long and UID_OFFSET as an int, matching the getLong and getInt calls
     * below.
     */
    public static final class ResultRow implements Cloneable {
        public long uidNext;

        public int uidOffset;

        @Override
        public String toString() {
            return "uidNext=" + uidNext + "\n" + "uidOffset=" + uidOffset;
        }

        public ResultRow copy() {
            try {
                return (ResultRow) this.clone();
            } catch (CloneNotSupportedException cnse) {
                return null;
            }
        }
    }

    /**
     * Reads UID_NEXT by index 1 and UID_OFFSET by index 2; NULL values come back as 0 under JDBC.
     * Returns null when given no result set.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) {
            return null;
        }
        rrow.uidNext = rs.getLong(1);
        rrow.uidOffset = rs.getInt(2);
        return rrow;
    }

    /**
     * Returns null when no row has this LID; with several rows only the first is returned.
     */
    public static ResultRow getOneRow(long lid) throws PersistenceException {
        SelectTsGlobalIDUIDNext q = new SelectTsGlobalIDUIDNext(lid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long lid) throws PersistenceException {
        // Restored in finally so a failing execution does not leave the migration executor as this
        // thread's default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDUIDNext q = new SelectTsGlobalIDUIDNext(lid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    public static ResultRow[] getArray(long lid) throws PersistenceException {
        List<ResultRow> v = getArrayList(lid);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long lid) throws PersistenceException {
        SelectTsGlobalIDUIDNext q = new SelectTsGlobalIDUIDNext(lid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long lid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDUIDNext q = new SelectTsGlobalIDUIDNext(lid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Fixed at construction and bound to the placeholder by setParameters each time the statement
     * runs.
     */
    private final long m_lid;

    public SelectTsGlobalIDUIDNext(long lid) {
        super();
        m_lid = lid;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, m_lid);
    }

    /**
     * Gives one collected row per call and null once none remain; the iterator is created on the
     * first call, so rows already handed out are not returned again by this instance.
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

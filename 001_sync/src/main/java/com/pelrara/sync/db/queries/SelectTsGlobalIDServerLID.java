/*
 * Fetches the LID stored for a given DOMNAME in ts_global_id. A query instance carries the name
 * from its constructor, setParameters binds it as a string to the one placeholder, and the
 * inherited executeStatement collects the rows that buildResultRowObject maps. Static helpers
 * return the first LID, the full list or an array. The EnterpriseMigration forms run the query
 * with a migration executor set as the thread default only while it executes.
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
public final class SelectTsGlobalIDServerLID extends AbstractListSelectStatement<SelectTsGlobalIDServerLID.ResultRow> {

    /**
     * Plain equality on DOMNAME with no wildcard handling; m_name is bound as the one parameter.
     */
    private static final String s_SQL = "SELECT LID FROM ts_global_id WHERE DOMNAME=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select LID from @tab(TS_GLOBAL_ID)"
            + "where DOMNAME=?");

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

        public ResultRow copy() {
            try {
                return (ResultRow) this.clone();
            } catch (CloneNotSupportedException cnse) {
                return null;
            }
        }
    }

    /**
     * Maps column 1 to lid; JDBC returns 0 for a NULL LID. Returns null when given no result set.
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
     * Returns null when no row has this name, otherwise the first collected row.
     */
    public static ResultRow getOneRow(String name) throws PersistenceException {
        SelectTsGlobalIDServerLID q = new SelectTsGlobalIDServerLID(name);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String name) throws PersistenceException {
        // The thread-default executor is replaced here and restored in finally before the result
        // is read, so callers on this thread are not left using it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDServerLID q = new SelectTsGlobalIDServerLID(name);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Copies the list into an array of exactly its size; an empty list gives a zero-length array.
     */
    public static ResultRow[] getArray(String name) throws PersistenceException {
        List<ResultRow> v = getArrayList(name);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(String name) throws PersistenceException {
        SelectTsGlobalIDServerLID q = new SelectTsGlobalIDServerLID(name);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Runs this instance's statement directly, for callers that then read getResults or nextRow
     * themselves.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(String name) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTsGlobalIDServerLID q = new SelectTsGlobalIDServerLID(name);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Name bound by setParameters on every execution of this instance.
     */
    private final String m_name;

    public SelectTsGlobalIDServerLID(String name) {
        super();
        m_name = name;
    }

    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setString(1, m_name);
    }

    /**
     * Lazily opens an iterator over getResults and returns one row per call, then null after the
     * last; for example, a name matching two rows yields row, row, null.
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

/*
 * Looks up TS_FIELD_NAME values in ts_field_name for a given TS_FIELD_NAME_ID and wraps each in a
 * single-field ResultRow. The static helpers build a query for the id, run executeStatement and
 * return the first match, a List or an array. The instance methods execute the statement and leave
 * rows for nextRow or getResults. The MoveManager and EnterpriseMigration variants install another
 * default StatementExecuter for that one query and reset it in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class MoveSelectTsFieldName extends AbstractListSelectStatement<MoveSelectTsFieldName.ResultRow> {
    /**
     * A single selected column, read by position 1 in buildResultRowObject; the id is bound to the
     * one placeholder by setParameters.
     */
    private final static String s_SQL
    = "" +
    "SELECT TS_FIELD_NAME " +
    "FROM ts_field_name " +
    "WHERE TS_FIELD_NAME_ID=?";

    @Override
    protected String getSqlString() { return s_SQL; }
    /**
     * Created on the first nextRow call and then reused, so each later call yields the following
     * row.
     */
    private Iterator<ResultRow> s_it = null;

    // Helper class
    public static final class ResultRow implements Cloneable {
        public String tsfieldname;

        @Override
        public String toString() {
            return "tsfieldname=" + tsfieldname;
        }
        /**
         * The only field is a String, so the shallow clone is independent of the original.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException ex) {
                return null;
            }
        }
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();

        if (null == rs)
            return null;

        rrow.tsfieldname = rs.getString(1);

        return rrow;
    }

    /**
     * If the id matches no row the result is null; if it matches several, only the first returned
     * by the query is used.
     */
    public static ResultRow getOneRow(long tsfieldnameid) throws PersistenceException {
        MoveSelectTsFieldName q = new MoveSelectTsFieldName(tsfieldnameid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }

    /**
     * Converts the list from getArrayList into an array of the same length, empty when nothing
     * matches.
     */
    public static ResultRow[] getArray(long tsfieldnameid) throws PersistenceException {
        List<ResultRow> v = getArrayList(tsfieldnameid);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long tsfieldnameid) throws PersistenceException {
        MoveSelectTsFieldName q = new MoveSelectTsFieldName(tsfieldnameid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.getResults();
    }

    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }

    /**
     * Passes true where the static helpers pass NTS_DB_AUTO_COMMIT, and resets the installed
     * executor in finally so it does not outlast this call, even on an exception.
     */
    public void executeMoveManager() throws PersistenceException {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            executeStatement(true,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * getArrayList runs while the MoveManager executor is set; the array is built after the reset.
     */
    public static ResultRow[] getArrayMoveManager(long tsfieldnameid) throws PersistenceException {
        List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
            v = getArrayList(tsfieldnameid);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * The executor is set before construction and outside the try; getResults is read after the
     * reset.
     */
    public static List<ResultRow> getArrayListMoveManager(long tsfieldnameid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTsFieldName q = new MoveSelectTsFieldName(tsfieldnameid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowMoveManager(long tsfieldnameid) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        MoveSelectTsFieldName q = new MoveSelectTsFieldName(tsfieldnameid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Each call builds its own EnterpriseMigrationStatementExecutor and runs with true as the
     * first argument.
     */
    public void executeEnterpriseMigration() throws PersistenceException {
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            executeStatement(true,false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayEnterpriseMigration(long tsfieldnameid)
            throws PersistenceException {
        List<ResultRow> v;
        try {
            StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
            v = getArrayList(tsfieldnameid);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long tsfieldnameid)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectTsFieldName q = new MoveSelectTsFieldName(tsfieldnameid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration(long tsfieldnameid)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        MoveSelectTsFieldName q = new MoveSelectTsFieldName(tsfieldnameid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    private final long m_tsfieldnameid;

    public MoveSelectTsFieldName(long tsfieldnameid) {
        super();

        this.m_tsfieldnameid = tsfieldnameid;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException {
        int i=0;
        statement.setLong(++i, m_tsfieldnameid);
    }

    /**
     * Returns the next row from getResults on each call and null when exhausted or empty; the
     * static helpers call it only after the statement has run.
     */
    public ResultRow nextRow() {
        if (s_it==null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;

        return s_it.next();
    }

}

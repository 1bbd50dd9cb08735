/*
 * Reads the DATAVERSION column of the schemaversion table into ResultRow objects that each hold
 * one string. Static helpers build a fresh statement, run it through the inherited
 * executeStatement, and return the whole result list, an array copy or only the first row. The
 * MoveManager and EnterpriseMigration variants install a statement executer as the thread default
 * before running and reset it in a finally block, so the choice ends with the call.
 * buildResultRowObject maps each fetched row, and nextRow walks the gathered results with an
 * iterator kept on the instance.
 */
package com.pelrara.sync.db.queries;

import java.util.Iterator;

public final class MoveSelectSchema extends com.pelrara.sync.db.AbstractListSelectStatement<MoveSelectSchema.ResultRow> {
    /**
     * Holds one fetched row; schemaVersion is null when the column is SQL NULL, because
     * ResultSet.getString returns null in that case.
     */
    public static final class ResultRow implements Cloneable {
        public String schemaVersion;

        public String toString() {
            return "schemaVersion=" + schemaVersion;
        }

        /**
         * Object.clone gives a shallow copy; since the class implements Cloneable the catch cannot
         * be reached, so the null return only sits on that path.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) this.clone();
            } catch (CloneNotSupportedException e) {
            }

            return null;
        }
    }

    /**
     * There is no WHERE clause, so every row of the table is read, and setParameters has nothing
     * to bind.
     */
    private static final String s_SQL = "SELECT DATAVERSION FROM schemaversion ";

    protected String getSqlString() {
        return s_SQL;
    }

    public MoveSelectSchema() {
    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
    }

    /**
     * The row object is created before the null check, so a null result set returns null and the
     * new object is dropped.
     */
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
        ResultRow rrow = new ResultRow();

        if (null == rs) {
            return null;
        }

        // JDBC column indexes are 1-based and follow the select list, so index 1 is DATAVERSION.
        rrow.schemaVersion = rs.getString(1);

        return rrow;
    }

    /**
     * Returns the first row, or null when the table is empty; any further rows stay in this local
     * statement and are discarded.
     */
    public static ResultRow getOneRow() throws com.pelrara.sync.db.PersistenceException {
        MoveSelectSchema ps = new MoveSelectSchema();

        ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return ps.nextRow();
    }

    public static ResultRow[] getArray() throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList();

        // The array is sized from the list, so a list of 2 rows gives an array of exactly 2
        // entries.
        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList() throws com.pelrara.sync.db.PersistenceException {
        MoveSelectSchema ps = new MoveSelectSchema();

        ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return ps.getResults();
    }


    public void execute() throws com.pelrara.sync.db.PersistenceException {
        // Here the first argument comes from the auto-commit configuration, while the MoveManager
        // and EnterpriseMigration instance variants always pass true.
        executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public void executeMoveManager() throws com.pelrara.sync.db.PersistenceException {
        try {
            // Setting the default before executeStatement makes this run use the MoveManager
            // executer; the finally resets it even when execution throws a PersistenceException.
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
            executeStatement(true, false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayMoveManager() throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v;

        try {
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());

            v = getArrayList();
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayListMoveManager() throws com.pelrara.sync.db.PersistenceException {
        // The default is set before the try here rather than inside it, and the result list is
        // read with getResults only after the reset has run.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
        MoveSelectSchema ps = new MoveSelectSchema();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.getResults();
    }

    public static ResultRow getOneRowMoveManager() throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
        MoveSelectSchema ps = new MoveSelectSchema();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.nextRow();
    }

    public void executeEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        try {
            // Each call creates a new EnterpriseMigrationStatementExecutor, whereas the
            // MoveManager executer is obtained through getExecuter.
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
            executeStatement(true, false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static ResultRow[] getArrayEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v;

        try {
            com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

            v = getArrayList();
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        MoveSelectSchema ps = new MoveSelectSchema();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        MoveSelectSchema ps = new MoveSelectSchema();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.nextRow();
    }

    private Iterator<ResultRow> s_it = null;

    /**
     * The iterator is made on the first call and then kept, so successive calls return row 1, row
     * 2 and so on, then null once the rows run out; getResults is consulted only once per
     * instance.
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

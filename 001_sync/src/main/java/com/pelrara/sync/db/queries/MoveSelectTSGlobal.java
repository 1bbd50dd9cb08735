/*
 * Reads all rows of ts_global into ResultRow objects, taking the domain name, host name, IP text
 * and a numeric LID, with no filter and no bound parameters. The no-argument constructor leads to
 * executeStatement running the fixed SQL. buildResultRowObject maps each result row to an object
 * in select-list order. Static helpers return the whole list, an array copy or the first row.
 * Their MoveManager and EnterpriseMigration forms run the same query under a different thread
 * default statement executer, which a finally block resets. nextRow steps through the gathered
 * rows with an iterator held on the instance.
 */
package com.pelrara.sync.db.queries;

import java.util.Iterator;

public final class MoveSelectTSGlobal extends com.pelrara.sync.db.AbstractListSelectStatement<MoveSelectTSGlobal.ResultRow> {
    /**
     * ip is kept as the stored text. LID is a primitive long, so a NULL LID reads as 0 through
     * getLong.
     */
    public static final class ResultRow implements Cloneable {
        public String domName;
        public String hostName;
        public String ip;
        public long LID;

        public String toString() {
            return "domName=" + domName +
                   "\nhostName=" + hostName +
                   "\nip=" + ip +
                   "\nLID=" + LID;
        }

        /**
         * A shallow copy through Object.clone; the fields are immutable strings or a primitive, so
         * the copy and the original share no mutable state.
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
     * The column list fixes indexes 1 to 4 used in buildResultRowObject, and there is no
     * placeholder to bind.
     */
    private static final String s_SQL = "SELECT DOMNAME,HOSTNAME,IP,LID FROM ts_global ";

    protected String getSqlString() {
        return s_SQL;
    }

    public MoveSelectTSGlobal() {
    }

    /**
     * Left empty because the SQL has no placeholders; adding a "?" to the query would need a
     * matching setter here.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
    }

    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
        ResultRow rrow = new ResultRow();

        // A null result set returns null, and the row created above is discarded.
        if (null == rs) {
            return null;
        }

        rrow.domName = rs.getString(1);
        rrow.hostName = rs.getString(2);
        rrow.ip = rs.getString(3);
        // Index 4 is LID; in this query the column names and field names match one to one.
        rrow.LID = rs.getLong(4);

        return rrow;
    }

    /**
     * Returns the first row, or null for an empty table; because the SQL has no ORDER BY, the
     * database decides which row comes first.
     */
    public static ResultRow getOneRow() throws com.pelrara.sync.db.PersistenceException {
        MoveSelectTSGlobal ps = new MoveSelectTSGlobal();

        ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return ps.nextRow();
    }

    public static ResultRow[] getArray() throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList();

        // The array is sized to the list, so 5 rows give an array of length 5.
        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList() throws com.pelrara.sync.db.PersistenceException {
        MoveSelectTSGlobal ps = new MoveSelectTSGlobal();

        ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return ps.getResults();
    }


    public void execute() throws com.pelrara.sync.db.PersistenceException {
        // Takes the first argument from the auto-commit configuration, while the instance
        // MoveManager and EnterpriseMigration variants pass true.
        executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public void executeMoveManager() throws com.pelrara.sync.db.PersistenceException {
        try {
            // The MoveManager executer is the thread default only while executeStatement runs; the
            // finally resets it even on a PersistenceException.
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

            // The reset in the finally also runs if getArrayList throws, so a failed query leaves
            // the default reset.
            v = getArrayList();
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayListMoveManager() throws com.pelrara.sync.db.PersistenceException {
        // The default is set before the try here, and getResults is read only after the reset.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSGlobal ps = new MoveSelectTSGlobal();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.getResults();
    }

    public static ResultRow getOneRowMoveManager() throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(com.pelrara.sync.db.MoveManagerStatementExecuter.getExecuter());
        MoveSelectTSGlobal ps = new MoveSelectTSGlobal();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.nextRow();
    }

    public void executeEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        try {
            // Each call builds a new EnterpriseMigrationStatementExecutor rather than reusing one.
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

            // Reuses getArrayList, so the same SQL and row mapping apply; only the thread default
            // executer changes.
            v = getArrayList();
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        MoveSelectTSGlobal ps = new MoveSelectTSGlobal();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.getResults();
    }

    public static ResultRow getOneRowEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        MoveSelectTSGlobal ps = new MoveSelectTSGlobal();

        try {
            ps.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return ps.nextRow();
    }

    private Iterator<ResultRow> s_it = null;

    /**
     * The iterator is created once per instance on the first call; with 3 rows, successive calls
     * give row 1, row 2, row 3, then null.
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

/*
 * Counts the SEC_RECORDS rows that belong to one user id and returns that count through static
 * helpers. Each helper builds a query object, executes it, and hands back the first row, the whole
 * list or an array. The user id is kept on the instance and bound as the only statement parameter
 * in setParameters. Result rows are turned into ResultRow objects by buildResultRowObject. The
 * migration variants run the same execution with a thread-wide executor installed, and a finally
 * block removes it.
 */
package com.pelrara.sync.db.queries;

/**
 * SELECT COUNT(*)
FROM @tab(SEC_RECORDS)
WHERE USER_ID=?
*/

public final  class SelectCountSecurityRecordsAll  extends com.pelrara.sync.db.AbstractListSelectStatement<SelectCountSecurityRecordsAll.ResultRow> {

    /**
     * The table macro shown in the class comment is already written out here, and the single ? is
     * filled by setParameters.
     */
    private static final String s_SQL =
"SELECT COUNT(*)FROM sec_records WHERE USER_ID=?";

   public String getSqlString() { return s_SQL; }

    /**
     * Computed once at class load from the macro form of the query, not from s_SQL.
     */
    private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select COUNT(*)from @tab(SEC_RECORDS)where USER_ID=?");

    /**
     * Per-instance cursor over this object's results; it stays null until the first nextRow call.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    private final String  m_userId  ;

    public static final class ResultRow implements Cloneable {
        public int count;

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("count=").append(count);
            return sb.toString();
        }
        
        /**
         * Makes a field-by-field copy through Object.clone. Because the class implements
         * Cloneable, the catch branch is not reached in practice.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) this.clone();
            }
            catch ( CloneNotSupportedException e){
                return null;
            }
        }
    }

    /**
     * Reads the count from column position 1. COUNT(*) with no GROUP BY yields exactly one row, so
     * a user with no records still gets a row, with count 0.
     */
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) { return null; }
        rrow.count=rs.getInt(1);
        return rrow;
    }

    /**
     * Returns that single row, for example count=3 when three records carry this user id.
     */
    public static ResultRow getOneRow(String userId) throws com.pelrara.sync.db.PersistenceException {
        SelectCountSecurityRecordsAll q = new SelectCountSecurityRecordsAll(userId);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String userId) throws com.pelrara.sync.db.PersistenceException {
        // The executor is installed before the query is built and executed. It is cleared in
        // finally, so a PersistenceException does not leave it as the thread default for later
        // statements.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectCountSecurityRecordsAll q = new SelectCountSecurityRecordsAll(userId);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        // The row is read only after the thread default has been restored.
        return q.nextRow();
    }

    /**
     * The array is sized to the list, so it always has the list's length.
     */
    public static ResultRow[] getArray(String userId) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList(userId);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList(String userId) throws com.pelrara.sync.db.PersistenceException {
        SelectCountSecurityRecordsAll q = new SelectCountSecurityRecordsAll(userId);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * For callers that construct the object themselves. It must run before nextRow or getResults
     * are used.
     */
    public void execute() throws com.pelrara.sync.db.PersistenceException {
        executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String userId) throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectCountSecurityRecordsAll q = new SelectCountSecurityRecordsAll(userId);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        return q.getResults();
    }

    public SelectCountSecurityRecordsAll(String userId){
        super();
        this.m_userId=userId;
    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setString(1, m_userId);
    }

    /**
     * Each call advances one row. With two rows, the calls return the first row, then the second,
     * then null on every later call.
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

/*
 * Lists the names of tables whose CREATOR equals a given schema by querying SYSIBM.SYSTABLES. The
 * NAME of each row becomes ResultRow.table, and the schema is held on the instance and bound as
 * the only parameter. The static helpers execute with true as the second flag, as the
 * fragmentation query does. They return the first name, all names as a list, or an array. The
 * migration variants install a thread-default executor only around the execution.
 */
package com.pelrara.sync.db.queries;

/**
 * SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR=?
*/

public final  class SelectDBTables  extends com.pelrara.sync.db.AbstractListSelectStatement<SelectDBTables.ResultRow> {

    private static final String s_SQL =
"SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR=?";

   public String getSqlString() { return s_SQL; }

    /**
     * Computed once at class load from a mixed-case copy of the query text rather than from s_SQL.
     */
    private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select NAME from sysibm.systables where Creator=?");

    private java.util.Iterator<ResultRow> s_it = null;
    private final String  m_schema  ;

    public static final class ResultRow implements Cloneable {
        /**
         * Holds the NAME column even though the field is called table.
         */
        public String table;

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("table=").append(table);
            return sb.toString();
        }
        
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
     * Reads a single column by position, so adding columns ahead of NAME in the select list would
     * shift this index.
     */
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) { return null; }
        rrow.table=rs.getString(1);
        return rrow;
    }

    /**
     * Returns one table name, or null for a schema with no tables. Without ORDER BY, which name
     * comes first is not fixed.
     */
    public static ResultRow getOneRow(String schema) throws com.pelrara.sync.db.PersistenceException {
        SelectDBTables q = new SelectDBTables(schema);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String schema) throws com.pelrara.sync.db.PersistenceException {
        // Installed before construction and cleared in finally, so a failed query does not leave
        // it set on this thread.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectDBTables q = new SelectDBTables(schema);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        return q.nextRow();
    }

    /**
     * The array matches the list's size: a schema with 3 tables gives a length-3 array.
     */
    public static ResultRow[] getArray(String schema) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList(schema);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList(String schema) throws com.pelrara.sync.db.PersistenceException {
        SelectDBTables q = new SelectDBTables(schema);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    /**
     * For self-built instances; call it before reading rows with nextRow or getResults.
     */
    public void execute() throws com.pelrara.sync.db.PersistenceException {
        executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String schema) throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectDBTables q = new SelectDBTables(schema);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        return q.getResults();
    }

    public SelectDBTables(String schema){
        super();
        this.m_schema=schema;
    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        // The schema is bound exactly as passed, with no case change, and compared with CREATOR.
        statement.setString(1, m_schema);
    }

    /**
     * Creates the cursor lazily on the first call. It returns null after the last table name, and
     * keeps returning null on every later call.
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

/*
 * Calls the stored procedure SYSPROC.REORGCHK_IX_STATS for one schema and maps each returned row
 * into a ResultRow of 22 string fields. The schema given to a static helper or to the constructor
 * is kept on the instance and bound as the procedure's second argument. The first argument is
 * fixed as 'S' in the statement text. Every execution here passes true as the second flag of
 * executeStatement, unlike the count and configuration queries. Results are read row by row with
 * nextRow, or all at once as a list or array. The migration variants swap the thread's default
 * executor only around the execution itself.
 */
package com.pelrara.sync.db.queries;

/**
 * CALL SYSPROC.REORGCHK_IX_STATS('S',?)
*/

public final  class SelectDB2Fragmentation  extends com.pelrara.sync.db.AbstractListSelectStatement<SelectDB2Fragmentation.ResultRow> {

    /**
     * Only the second argument is a placeholder. The literal 'S' is part of the text, so every
     * call sends the same first argument.
     */
    private static final String s_SQL =
"CALL SYSPROC.REORGCHK_IX_STATS('S',?)";

   public String getSqlString() { return s_SQL; }

    /**
     * Unlike the neighbouring queries, the name is derived from s_SQL itself, which holds a CALL
     * and no FROM clause.
     */
    private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL(s_SQL);

    private java.util.Iterator<ResultRow> s_it = null;
    private final String  m_schema  ;

    /**
     * Every column is held as a String, including counts and sizes, so callers must parse numbers
     * themselves. A SQL NULL column stays null.
     */
    public static final class ResultRow implements Cloneable {
        public String TABLE_SCHEMA;
        public String TABLE_NAME;
        public String INDEX_SCHEMA;
        public String INDEX_NAME;
        public String DATAPARTITIONNAME;
        public String INDCARD;
        public String NLEAF;
        public String NUM_EMPTY_LEAFS;
        public String NLEVELS;
        public String NUMRIDS_DELETED;
        public String FULLKEYCARD;
        public String LEAF_RECSIZE;
        public String NONLEAF_RECSIZE;
        public String LEAF_PAGE_OVERHEAD;
        public String NONLEAF_PAGE_OVERHEAD;
        public String PCT_PAGES_SAVED;
        public String F4;
        public String F5;
        public String F6;
        public String F7;
        public String F8;
        public String REORG;

        /**
         * Prints one name=value pair per line in column order; null fields print as "null".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("TABLE_SCHEMA=").append(TABLE_SCHEMA).append("\nTABLE_NAME=").append(TABLE_NAME).append("\nINDEX_SCHEMA=").append(INDEX_SCHEMA).append("\nINDEX_NAME=").append(INDEX_NAME).append("\nDATAPARTITIONNAME=").append(DATAPARTITIONNAME).append("\nINDCARD=").append(INDCARD).append("\nNLEAF=").append(NLEAF).append("\nNUM_EMPTY_LEAFS=").append(NUM_EMPTY_LEAFS).append("\nNLEVELS=").append(NLEVELS).append("\nNUMRIDS_DELETED=").append(NUMRIDS_DELETED).append("\nFULLKEYCARD=").append(FULLKEYCARD).append("\nLEAF_RECSIZE=").append(LEAF_RECSIZE).append("\nNONLEAF_RECSIZE=").append(NONLEAF_RECSIZE).append("\nLEAF_PAGE_OVERHEAD=").append(LEAF_PAGE_OVERHEAD).append("\nNONLEAF_PAGE_OVERHEAD=").append(NONLEAF_PAGE_OVERHEAD).append("\nPCT_PAGES_SAVED=").append(PCT_PAGES_SAVED).append("\nF4=").append(F4).append("\nF5=").append(F5).append("\nF6=").append(F6).append("\nF7=").append(F7).append("\nF8=").append(F8).append("\nREORG=").append(REORG);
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
     * Columns are read strictly by position 1 to 22, so the mapping depends on the procedure's
     * output column order. F4 to F8 come from positions 17 to 21 and REORG from position 22.
     */
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) { return null; }
        rrow.TABLE_SCHEMA=rs.getString(1);
        rrow.TABLE_NAME=rs.getString(2);
        rrow.INDEX_SCHEMA=rs.getString(3);
        rrow.INDEX_NAME=rs.getString(4);
        rrow.DATAPARTITIONNAME=rs.getString(5);
        rrow.INDCARD=rs.getString(6);
        rrow.NLEAF=rs.getString(7);
        rrow.NUM_EMPTY_LEAFS=rs.getString(8);
        rrow.NLEVELS=rs.getString(9);
        rrow.NUMRIDS_DELETED=rs.getString(10);
        rrow.FULLKEYCARD=rs.getString(11);
        rrow.LEAF_RECSIZE=rs.getString(12);
        rrow.NONLEAF_RECSIZE=rs.getString(13);
        rrow.LEAF_PAGE_OVERHEAD=rs.getString(14);
        rrow.NONLEAF_PAGE_OVERHEAD=rs.getString(15);
        rrow.PCT_PAGES_SAVED=rs.getString(16);
        rrow.F4=rs.getString(17);
        rrow.F5=rs.getString(18);
        rrow.F6=rs.getString(19);
        rrow.F7=rs.getString(20);
        rrow.F8=rs.getString(21);
        rrow.REORG=rs.getString(22);
        return rrow;
    }

    /**
     * Returns only the first row the procedure produces, or null when it produces none. When the
     * schema has several indexes, the remaining rows are dropped.
     */
    public static ResultRow getOneRow(String schema) throws com.pelrara.sync.db.PersistenceException {
        SelectDB2Fragmentation q = new SelectDB2Fragmentation(schema);
        // The same true flag is passed by every helper in this class and by execute.
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String schema) throws com.pelrara.sync.db.PersistenceException {
        // Installed before construction and removed in finally, so even a failing call puts the
        // thread's default handling back.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectDB2Fragmentation q = new SelectDB2Fragmentation(schema);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        // The first row is taken after the reset has run.
        return q.nextRow();
    }

    /**
     * The array is sized to the list: a schema with 4 reported indexes gives a length-4 array, and
     * none gives length 0.
     */
    public static ResultRow[] getArray(String schema) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList(schema);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static java.util.List<ResultRow> getArrayList(String schema) throws com.pelrara.sync.db.PersistenceException {
        SelectDB2Fragmentation q = new SelectDB2Fragmentation(schema);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }

    /**
     * For callers that build the object themselves. It must run before nextRow or getResults.
     */
    public void execute() throws com.pelrara.sync.db.PersistenceException {
        executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true); }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String schema) throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectDB2Fragmentation q = new SelectDB2Fragmentation(schema);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        return q.getResults();
    }

    public SelectDB2Fragmentation(String schema){
        super();
        this.m_schema=schema;
    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        // Binds the schema to the only placeholder, which is the procedure's second argument.
        statement.setString(1, m_schema);
    }

    /**
     * The iterator is created on the first call and kept, so each later call resumes where the
     * previous one stopped. Once it is exhausted, every call returns null.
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

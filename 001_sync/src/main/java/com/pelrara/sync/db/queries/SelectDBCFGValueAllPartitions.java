/*
 * Reads one named database configuration parameter from SYSIBMADM.DBCFG and returns its value
 * together with the partition number of each matching row. The name passed to a helper or the
 * constructor is bound to the only placeholder. Each result row becomes a ResultRow holding a
 * string value and an int partition number. The query has no partition filter, so one name can
 * yield several rows; the list and array helpers keep all of them, while getOneRow keeps only the
 * first. The migration variants run the same execution under a temporary thread-default executor.
 */
package com.pelrara.sync.db.queries;

/**
 * SELECT VALUE,DBPARTITIONNUM FROM SYSIBMADM.DBCFG WHERE NAME=?
*/

public final  class SelectDBCFGValueAllPartitions  extends com.pelrara.sync.db.AbstractListSelectStatement<SelectDBCFGValueAllPartitions.ResultRow> {

    private static final String s_SQL =
"SELECT VALUE,DBPARTITIONNUM FROM SYSIBMADM.DBCFG WHERE NAME=?";

   public String getSqlString() { return s_SQL; }

    /**
     * Computed once at class load from a lower-case copy of the query text.
     */
    private static final String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select value,dbpartitionnum from sysibmadm.dbcfg where name=?");

    private java.util.Iterator<ResultRow> s_it = null;
    private final String  m_name  ;

    public static final class ResultRow implements Cloneable {
        public String value;
        /**
         * Filled with getInt, so a SQL NULL partition number shows up as 0 rather than null.
         */
        public int dbpartitionnum;

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("value=").append(value).append("\ndbpartitionnum=").append(dbpartitionnum);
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
     * Position 1 is VALUE and position 2 is DBPARTITIONNUM, matching the select list. Reordering
     * the select list requires changing these indexes.
     */
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
        ResultRow rrow = new ResultRow();
        if (null == rs) { return null; }
        rrow.value=rs.getString(1);
        rrow.dbpartitionnum=rs.getInt(2);
        return rrow;
    }

    /**
     * There is no ORDER BY, so the database decides which partition's row comes first. With rows
     * for partitions 0 and 1, either one may be returned.
     */
    public static ResultRow getOneRow(String name) throws com.pelrara.sync.db.PersistenceException {
        SelectDBCFGValueAllPartitions q = new SelectDBCFGValueAllPartitions(name);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(String name) throws com.pelrara.sync.db.PersistenceException {
        // Installed before the query object is built, and removed in finally even when execution
        // throws.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectDBCFGValueAllPartitions q = new SelectDBCFGValueAllPartitions(name);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        return q.nextRow();
    }

    /**
     * The array has the list's length, for example 2 for a parameter reported by two partitions.
     */
    public static ResultRow[] getArray(String name) throws com.pelrara.sync.db.PersistenceException {
        java.util.List<ResultRow> v = getArrayList(name);
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Holds one entry per matching row. A name that DBCFG does not contain gives an empty list.
     */
    public static java.util.List<ResultRow> getArrayList(String name) throws com.pelrara.sync.db.PersistenceException {
        SelectDBCFGValueAllPartitions q = new SelectDBCFGValueAllPartitions(name);
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Lets a caller that constructed the object execute it before reading through nextRow or
     * getResults.
     */
    public void execute() throws com.pelrara.sync.db.PersistenceException {
        executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); }

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String name) throws com.pelrara.sync.db.PersistenceException {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
        SelectDBCFGValueAllPartitions q = new SelectDBCFGValueAllPartitions(name);
       try {
          q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
       }
       finally {
          com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
       }
        return q.getResults();
    }

    public SelectDBCFGValueAllPartitions(String name){
        super();
        this.m_name=name;
    }

    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        // The name is bound as given to the single placeholder; this code does no case folding or
        // trimming.
        statement.setString(1, m_name);
    }

    /**
     * Walks the same list getResults returns, one row per call, then returns null once it is
     * exhausted.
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

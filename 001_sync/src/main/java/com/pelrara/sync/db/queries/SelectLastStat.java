package com.pelrara.sync.db.queries;

/**
 * SQL Statement Get Index Statistics Times of a Schema<br>
 * 
 *
 */
public final class SelectLastStat extends com.pelrara.sync.db.AbstractListSelectStatement<SelectLastStat.ResultRow> {
  /**
   * The single parameter is the index schema name, bound by setParameters; one row comes back per
   * index in that schema.
   */
  private static final String s_SQL = "SELECT STATS_TIME FROM SYSCAT.INDEXES WHERE INDSCHEMA=?";
  private static final String tableName =
          com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select STATS_TIME from syscat.indexes where INDSCHEMA=?");

  @Override
  public String getSqlString() {
      return s_SQL;
  }

    
  /**
   * Lazily created on the first nextRow call and never reset, so repeated calls walk the same
   * result list once.
   */
  private java.util.Iterator<ResultRow> s_it = null;
  
  private final String m_tabSchema;

  
  /**
   * Representation of one row in the result table
   *
   */
  public static final class ResultRow implements Cloneable {
    public String statsTime;

    @Override
    public String toString() {
      return "statsTime=" + statsTime;
    }

    /**
     * Shallow copy; on the unreachable CloneNotSupportedException path it returns null instead of
     * throwing.
     */
    public ResultRow copy() {
      try {
        return (ResultRow) clone();
      } catch (CloneNotSupportedException cnse) {
        return null;
      }
    }
  }

  @Override
  protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException {
      
    ResultRow rrow = new ResultRow();
    // The row object is allocated before the null check, so a null result set yields null rather
    // than an empty row.
    if (null==rs)
      return null;
    rrow.statsTime = rs.getString(1);
    return rrow;
  }

  /**
   * Get only one row from result table
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRow(String tabSchema) throws com.pelrara.sync.db.PersistenceException {
    SelectLastStat q =
    new SelectLastStat(tabSchema);
    
    // The second argument is true here, unlike the other queries in this package, which pass
    // false.
    q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);

    // Returns only the first index's statistics time, or null when the schema has no indexes.
    return q.nextRow();
  }
  
  /**
   * Get one row from result table
   * using the enterprise migration statement executor
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRowEnterpriseMigration(String tabSchema) throws com.pelrara.sync.db.PersistenceException {
    
    // The executor is set per thread, so it must be reset in the finally block below or later
    // statements on this thread would keep using it.
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLastStat q =
    new SelectLastStat(tabSchema);
    
    try {
      q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
    } finally {
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }

    // Reading the cached results happens after the reset, so it does not depend on the migration
    // executor.
    return q.nextRow();
  } 

  /**
   * Return result table as array
   * 
   * @return array of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow[] getArray(String tabSchema) 
    throws com.pelrara.sync.db.PersistenceException {

    java.util.List<ResultRow> v = getArrayList(tabSchema);
    // An empty result gives a zero-length array, never null.
    return v.toArray(new ResultRow[v.size()]);
  }

  /**
   * Return result table as list
   * 
   * @return list of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static java.util.List<ResultRow> getArrayList(String tabSchema) 
    throws com.pelrara.sync.db.PersistenceException {

    SelectLastStat q =
    new SelectLastStat(tabSchema);

    q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);

    return q.getResults();
  }

  /**
   * Execute SQL Statement
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public void execute() throws com.pelrara.sync.db.PersistenceException {
	    this.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
  }
  
  /**
   * Return result table as list
   * using the enterprise migration statement executor
   * 
   * @return list of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String tabSchema) 
  throws com.pelrara.sync.db.PersistenceException {
    
    com.pelrara.sync.db.StatementExecuter.
            setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLastStat q = new SelectLastStat(tabSchema);

    try {
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
    } finally {
        com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }

    return q.getResults();
  }

  /**
   * prepare for execution
   */
  public SelectLastStat  (String tabSchema) {      
          this.m_tabSchema = tabSchema;        
  }
  
  /**
   * set parameters of statement
   * 
   * @param statement
   * @throws java.sql.SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
      
      // Parameter 1 is the INDSCHEMA placeholder; a null schema matches no rows in SQL.
      statement.setString(1,this.m_tabSchema);
    }

  /**
   * get next row of result table
   * 
   * @return one row
   */
  public ResultRow nextRow() {
    if (s_it == null)
      s_it = this.getResults().iterator();
    if (!s_it.hasNext())
      return null;
    return s_it.next();
    
  }
  
}

package com.pelrara.sync.db.queries;

/**
 * SQL Statement Select Legacy Version
 * 
 *
 */
public final class SelectLegacyVersion extends com.pelrara.sync.db.AbstractListSelectStatement<SelectLegacyVersion.ResultRow> {
  /**
   * No WHERE clause and no parameters, so every row of the table is returned.
   */
  private static final String s_SQL = "SELECT SCHEMAVERSION FROM schemaversion ";
  private static final String tableName =
      com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select schemaversion from @tab(schemaversion)");

  @Override
  public String getSqlString() {
      return s_SQL;
  }

    
  /**
   * Created on the first nextRow call from the cached results and kept, so each row is returned at
   * most once per instance.
   */
  private java.util.Iterator<ResultRow> s_it = null;
  

  
  /**
   * Representation of one row in the result table
   *
   */
  public static final class ResultRow implements Cloneable {
    public String version;

    @Override
    public String toString() {
      return "version=" + version;
    }

    /**
     * Shallow copy; returns null only if cloning is refused, which Cloneable rules out here.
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
    // The empty row allocated above is dropped when the result set is null.
    if (null==rs)
      return null;
    rrow.version = rs.getString(1);
    return rrow;
  }

  /**
   * Get only one row from result table
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRow() throws com.pelrara.sync.db.PersistenceException {
    SelectLegacyVersion q =
    new SelectLegacyVersion();
    
    q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);

    // Gives the first version row in whatever order the database returns, or null if the table is
    // empty.
    return q.nextRow();
  }
  
  /**
   * Get one row from result table
   * using the enterprise migration statement executor
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRowEnterpriseMigration() throws com.pelrara.sync.db.PersistenceException {
    
    // The thread default must be restored in the finally block, even when execution throws, or
    // other statements on this thread inherit it.
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLegacyVersion q =
    new SelectLegacyVersion();
    
    try {
      q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    } finally {
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }

    // Iterates the already loaded results after the executor reset.
    return q.nextRow();
  } 

  /**
   * Return result table as array
   * 
   * @return array of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow[] getArray() 
    throws com.pelrara.sync.db.PersistenceException {

    java.util.List<ResultRow> v = getArrayList();
    // Zero rows produce an empty array.
    return v.toArray(new ResultRow[v.size()]);
  }

  /**
   * Return result table as list
   * 
   * @return list of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static java.util.List<ResultRow> getArrayList() 
    throws com.pelrara.sync.db.PersistenceException {

    SelectLegacyVersion q =
    new SelectLegacyVersion();

    q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);

    return q.getResults();
  }

  /**
   * Execute SQL Statement
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public void execute() throws com.pelrara.sync.db.PersistenceException {
	    this.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
  }
  
  /**
   * Return result table as list
   * using the enterprise migration statement executor
   * 
   * @return list of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration() 
  throws com.pelrara.sync.db.PersistenceException {
    
    com.pelrara.sync.db.StatementExecuter.
            setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLegacyVersion q = new SelectLegacyVersion();

    try {
        q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    } finally {
        com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }

    return q.getResults();
  }

  /**
   * prepare for execution
   */
  public SelectLegacyVersion  () {      
      
        
  }
  
  /**
   * set parameters of statement
   * 
   * @param statement
   * @throws java.sql.SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
          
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

package com.pelrara.sync.db.queries;

/**
 * SQL Statement Get Login Account Details
 * 
 *
 */
public final class SelectLoginAccount extends com.pelrara.sync.db.AbstractListSelectStatement<SelectLoginAccount.ResultRow> {
  /**
   * Rows are found through the hash column and then checked against the full login name, so two
   * names with the same hash are still told apart.
   */
  private static final String s_SQL = "SELECT ACCOUNT_ID,REPLICA_ID,FLAGS FROM account WHERE LOGIN_NAME_HASH=? AND LOGIN_NAME=?";
  private static final String tableName =
          com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select account_id,replica_id,flags from @tab(account)where login_name_hash=? and login_name=?");

  @Override
  public String getSqlString() {
      return s_SQL;
  }

    
  /**
   * Lazily created from the cached results; later calls continue from the same position.
   */
  private java.util.Iterator<ResultRow> s_it = null;
  
  private final String m_loginName;
  

  /**
   * Representation of one row in the result table
   *
   */
  public static final class ResultRow implements Cloneable {
    public long accountId;
    public String replicaId;
    public long flags;

    @Override
    public String toString() {
      return "accountId=" + accountId + "\nreplicaId=" + replicaId + "\nflags=" + flags;
    }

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
    if (null==rs)
      return null;
    // accountId and flags come from getLong, so SQL NULL reads as 0.
    rrow.accountId = rs.getLong(1);
    rrow.replicaId = rs.getString(2);
    rrow.flags = rs.getLong(3);
    return rrow;
  }

  /**
   * Get only one row from result table
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRow(String loginName) throws com.pelrara.sync.db.PersistenceException {
    SelectLoginAccount q =
    new SelectLoginAccount(loginName);
    
    q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);

    // Returns the first account for the login name, or null if none exists.
    return q.nextRow();
  }
  
  /**
   * Get one row from result table
   * using the enterprise migration statement executor
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRowEnterpriseMigration(String loginName) throws com.pelrara.sync.db.PersistenceException {
    
    // The thread default executor must be restored in the finally block even if execution fails.
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLoginAccount q =
    new SelectLoginAccount(loginName);
    
    try {
      q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    } finally {
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }

    return q.nextRow();
  } 

  /**
   * Return result table as array
   * 
   * @return array of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow[] getArray(String loginName) 
    throws com.pelrara.sync.db.PersistenceException {

    java.util.List<ResultRow> v = getArrayList(loginName);
    // No matching account gives an empty array.
    return v.toArray(new ResultRow[v.size()]);
  }

  /**
   * Return result table as list
   * 
   * @return list of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static java.util.List<ResultRow> getArrayList(String loginName) 
    throws com.pelrara.sync.db.PersistenceException {

    SelectLoginAccount q =
    new SelectLoginAccount(loginName);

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
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration(String loginName) 
  throws com.pelrara.sync.db.PersistenceException {
    
    com.pelrara.sync.db.StatementExecuter.
            setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLoginAccount q = new SelectLoginAccount(loginName);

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
  public SelectLoginAccount  (String loginName) {      
      
        this.m_loginName = loginName;
        
  }
  
  /**
   * set parameters of statement
   * 
   * @param statement
   * @throws java.sql.SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
          
            // Parameter 1 is the 64-bit Murmur2 hash of the same login name bound as parameter 2;
            // both must come from the identical string or no row matches.
            statement.setLong(1,com.pelrara.sync.util.Murmur2.hash64(m_loginName));
          
          
              statement.setString(2,m_loginName);
      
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

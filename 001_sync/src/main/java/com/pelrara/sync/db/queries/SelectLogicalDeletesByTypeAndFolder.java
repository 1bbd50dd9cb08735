/*
 * Reads the ts_gud_timestamp rows for one account, type field id and folder field id whose
 * TS_LOGICAL_DEL is 3, turning each row into a record id and a modification time. Each static
 * helper builds an instance, calls the inherited executeStatement, then returns either the first
 * row through nextRow or the full list from getResults. The getSqlString and setParameters
 * overrides supply the statement text and the three bound ids. The enterprise migration helpers
 * install a thread default executor before building the query and always reset it afterwards.
 */
package com.pelrara.sync.db.queries;

/**
 * SQL Statement Select Logical Deletes by Type And Folder
 * 
 *
 */
public final class SelectLogicalDeletesByTypeAndFolder extends com.pelrara.sync.db.AbstractListSelectStatement<SelectLogicalDeletesByTypeAndFolder.ResultRow> {
  private static final String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=3";
  private static final String s_SQLServer = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=3";
  /**
   * The Derby hint starts with "--", so it runs to the end of the line; the \r ends that line so
   * that the WHERE clause is not swallowed by the hint.
   */
  private static final String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD FROM ts_gud_timestamp  --DERBY-PROPERTIES constraint=PK_TS_GUD_TSTAMP \r WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=3";
  private static final String s_MySQL = "SELECT TS_GUD_RECORD_ID,TS_MOD_TIME_IN_GUD FROM ts_gud_timestamp WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_FIELD_ID=? AND TS_LOGICAL_DEL=3";
  private static final String tableName =
          com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select ts_gud_record_id,ts_mod_time_in_gud from @tab(ts_gud_timestamp)@derbyconstraint(PK_TS_GUD_TSTAMP)where ts_account_id=? and ts_type_field_id=? and ts_folder_field_id=? and ts_logical_del=3");

  @Override
  public String getSqlString() {
      // SQL Server is checked first, then MySQL, then Cloudscape, with DB2 as the fallback; the
      // SQL Server, MySQL and DB2 strings are identical, so only the Derby choice changes the text
      // that is sent.
      if (isSQLServer())
          return SelectLogicalDeletesByTypeAndFolder.s_SQLServer;
      else
      if (isMySQL())
          return SelectLogicalDeletesByTypeAndFolder.s_MySQL;
      else
      return (this.isCloudscape())? (SelectLogicalDeletesByTypeAndFolder.s_SQLCloudscape) : (SelectLogicalDeletesByTypeAndFolder.s_SQLDB2);
  }

    
  /**
   * Instance state that nextRow creates lazily, so that repeated nextRow calls on one object walk
   * through a single result list in order.
   */
  private java.util.Iterator<ResultRow> s_it = null;
  
  private final long m_ACCOUNTID;
  private final long m_typeFieldId;
  private final long m_folderFieldId;
  

  /**
   * Representation of one row in the result table
   *
   */
  public static final class ResultRow implements Cloneable {
    public long gudRecordId;
    public long tsModTimeInGud;

    @Override
    public String toString() {
      return "gudRecordId=" + gudRecordId + "\ntsModTimeInGud=" + tsModTimeInGud;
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
    // Columns are read by position in the order of the SELECT list; per JDBC, getLong yields 0 for
    // an SQL NULL, so a zero here may mean a missing value.
    rrow.gudRecordId = rs.getLong(1);
    rrow.tsModTimeInGud = rs.getLong(2);
    return rrow;
  }

  /**
   * Get only one row from result table
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRow(long ACCOUNTID, long typeFieldId, long folderFieldId) throws com.pelrara.sync.db.PersistenceException {
    SelectLogicalDeletesByTypeAndFolder q =
    new SelectLogicalDeletesByTypeAndFolder(ACCOUNTID, typeFieldId, folderFieldId);
    
    // Only the first row is returned; any further matching rows are dropped with the local query
    // object. When nothing matches, nextRow yields null.
    q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);

    return q.nextRow();
  }
  
  /**
   * Get one row from result table
   * using the enterprise migration statement executor
   * 
   * @return one row
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long typeFieldId, long folderFieldId) throws com.pelrara.sync.db.PersistenceException {
    
    // The executor is installed before the query object is built and executed, and the finally
    // block resets it even when execution throws, so the thread's default never leaks into later
    // statements.
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLogicalDeletesByTypeAndFolder q =
    new SelectLogicalDeletesByTypeAndFolder(ACCOUNTID, typeFieldId, folderFieldId);
    
    try {
      q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    } finally {
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }

    // Runs after the reset; it only reads results that have already been fetched, so the executor
    // setting no longer matters.
    return q.nextRow();
  } 

  /**
   * Return result table as array
   * 
   * @return array of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static ResultRow[] getArray(long ACCOUNTID, long typeFieldId, long folderFieldId) 
    throws com.pelrara.sync.db.PersistenceException {

    java.util.List<ResultRow> v = getArrayList(ACCOUNTID, typeFieldId, folderFieldId);
    // The target array is presized to the list length, so toArray fills it in place; an empty
    // result gives a zero-length array, not null.
    return v.toArray(new ResultRow[v.size()]);
  }

  /**
   * Return result table as list
   * 
   * @return list of rows
   * @throws com.pelrara.sync.db.PersistenceException
   */
  public static java.util.List<ResultRow> getArrayList(long ACCOUNTID, long typeFieldId, long folderFieldId) 
    throws com.pelrara.sync.db.PersistenceException {

    SelectLogicalDeletesByTypeAndFolder q =
    new SelectLogicalDeletesByTypeAndFolder(ACCOUNTID, typeFieldId, folderFieldId);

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
  public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long typeFieldId, long folderFieldId) 
  throws com.pelrara.sync.db.PersistenceException {
    
    com.pelrara.sync.db.StatementExecuter.
            setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());

    SelectLogicalDeletesByTypeAndFolder q = new SelectLogicalDeletesByTypeAndFolder(ACCOUNTID, typeFieldId, folderFieldId);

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
  public SelectLogicalDeletesByTypeAndFolder  (long ACCOUNTID, long typeFieldId, long folderFieldId) {      
      
        m_ACCOUNTID=ACCOUNTID;
        this.m_typeFieldId = typeFieldId;
        this.m_folderFieldId = folderFieldId;
        
  }
  
  /**
   * set parameters of statement
   * 
   * @param statement
   * @throws java.sql.SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
          
            // Indexes 1 to 3 match the placeholder order of every dialect string: account id, then
            // type field id, then folder field id. Reordering either side would bind ids to the
            // wrong columns.
            statement.setLong(1,m_ACCOUNTID);
          
          statement.setLong(2,m_typeFieldId);

              statement.setLong(3,m_folderFieldId);
      
    }

  /**
   * get next row of result table
   * 
   * @return one row
   */
  public ResultRow nextRow() {
    // The iterator is taken from getResults only on the first call. Once it is exhausted, this
    // call and every later call return null.
    if (s_it == null)
      s_it = this.getResults().iterator();
    if (!s_it.hasNext())
      return null;
    return s_it.next();
    
  }
  
}

package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.SQLException;

//Update @tab(GRADUATED_SYNC)set GS_STATE=?,START_TIME=? where TS_ACCOUNT_ID=? and PIM_TYPE=?
public final class AISUpdate extends AbstractUpdateStatement {
  
  // SQL Statement String
  private static final String s_SQL = "UPDATE graduated_sync SET GS_STATE=?,START_TIME=? WHERE TS_ACCOUNT_ID=? AND PIM_TYPE=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("Update @tab(GRADUATED_SYNC)set GS_STATE=?,START_TIME=? where TS_ACCOUNT_ID=? and PIM_TYPE=?");
  public String getSqlString()  { 

    // The SQL is the same on every database, so no dialect switch is needed here.
    return s_SQL;
    
  } 

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=?,START_TIME=? where TS_ACCOUNT_ID=? and PIM_TYPE=?".
   * 
   * @param aisState the AIS state
   * @param startTime the start time
   * @param accountId account Id 
   * @param pimType pim type of resource
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute(int aisState,long startTime,long accountId,int pimType) throws PersistenceException {
      // Only rows matching both the account id and the PIM type are updated. A pair with no row
      // returns 0 rather than failing.
      AISUpdate q = new AISUpdate( aisState,startTime,accountId,pimType );
      return q.executeStatement(false, false);

  }

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=?,START_TIME=? where TS_ACCOUNT_ID=? and PIM_TYPE=?".
   * It will be run in enterprise migration configuration.
   * 
   * @param aisState the AIS state
   * @param startTime the start time
   * @param accountId account Id 
   * @param pimType pim type of resource
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration(int aisState,long startTime,long accountId,int pimType) throws PersistenceException {
      // This installs the migration executor for the current thread. The finally block below must
      // always undo it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AISUpdate q = new AISUpdate(aisState,startTime,accountId,pimType);
      int ret;
      try
      {
        ret = q.executeStatement(false, false);
      }
      finally
      {
        // The reset is in finally so a failed update does not leave later statements on this
        // thread using the migration executor.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return ret;
  }

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=?,START_TIME=? where TS_ACCOUNT_ID=? and PIM_TYPE=?".
   * 
   * @param aisState the AIS state
   * @param startTime the start time
   * @param accountId account Id 
   * @param pimType pim type of resource
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute(int aisState,long startTime,long accountId,int pimType, ISQLExceptionFilter filter) throws PersistenceException {
      AISUpdate q = new AISUpdate( aisState,startTime,accountId,pimType );
      return q.executeStatement(filter, false, false);

  }

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=?,START_TIME=? where TS_ACCOUNT_ID=? and PIM_TYPE=?".
   * It will be run in enterprise migration configuration.
   * 
   * @param aisState the AIS state
   * @param startTime the start time
   * @param accountId account Id 
   * @param pimType pim type of resource
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration(int aisState,long startTime,long accountId,int pimType, ISQLExceptionFilter filter) throws PersistenceException {
      // Same as the overload without a filter. The executor is swapped per thread, and the filter
      // only affects how SQL errors are handled.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AISUpdate q = new AISUpdate(aisState,startTime,accountId,pimType);
      int ret;
      try
      {
        ret = q.executeStatement(filter, false, false);
      }
      finally
      {
        // This always runs, including when the filter lets an exception through, so the thread
        // default is restored on every path.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return ret;
  }

  // Parameters
  private final int m_aisState;

  private final long m_startTime;

  private final long m_accountId;

  private final int m_pimType;

  /**
   * Constructs prepared statement parameters for execution using driver execute(parameters)
   * 
   * @param aisState the AIS state
   * @param startTime the start time
   * @param accountId account Id 
   * @param pimType pim type of resource
   */
  public AISUpdate(int aisState,long startTime,long accountId,int pimType)
  
 {
    super();
    // The state is stored as given. No range check is made, so any int reaches GS_STATE.
    m_aisState = aisState;
    m_startTime = startTime;
    m_accountId = accountId;
    m_pimType = pimType;
  }

  /**
   * Method is used to assign query parameter specified in constructor
   *
   * @param statement
   * @throws SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
            
            // The binds follow the placeholder order GS_STATE, START_TIME, TS_ACCOUNT_ID,
            // PIM_TYPE. The two int and two long columns alternate, so swapping lines would bind
            // the wrong type or value.
            statement.setInt( 1, m_aisState);
            statement.setLong( 2, m_startTime);
            statement.setLong( 3, m_accountId);
            statement.setInt( 4, m_pimType);
  } 
}

package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.SQLException;

//Update @tab(GRADUATED_SYNC)set GS_STATE=2,START_TIME=? where TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)
public final class AISPromoteUser extends AbstractUpdateStatement {
  
  // SQL Statement String
  private static final String s_SQL = "UPDATE graduated_sync SET GS_STATE=2,START_TIME=? WHERE TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("Update @tab(GRADUATED_SYNC)set GS_STATE=2,START_TIME=? where TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)");
  public String getSqlString()  { 

    // The SQL is fixed, so every instance runs the same text and only the bound values differ.
    return s_SQL;
    
  } 

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=2,START_TIME=? where TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)".
   * 
   * @param promoteTime the start time of promoted AIS sync
   * @param accountId account Id
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute(long promoteTime,long accountId) throws PersistenceException {
      // Each call builds a fresh statement object, so parameter values never carry over between
      // calls.
      AISPromoteUser q = new AISPromoteUser( promoteTime,accountId );
      return q.executeStatement(false, false);

  }

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=2,START_TIME=? where TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)".
   * It will be run in enterprise migration configuration.
   * 
   * @param promoteTime the start time of promoted AIS sync
   * @param accountId account Id
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration(long promoteTime,long accountId) throws PersistenceException {
      // The migration executor is installed as the thread's default only for this call. Statements
      // run elsewhere on the same thread in the meantime would also use it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AISPromoteUser q = new AISPromoteUser(promoteTime,accountId);
      int ret;
      try
      {
        ret = q.executeStatement(false, false);
      }
      finally
      {
        // The reset sits in finally so a PersistenceException still restores the normal executor.
        // Without it, every later statement on this thread would go to the migration
        // configuration.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      // ret is only read after a successful execute, because an exception leaves through the
      // finally block first.
      return ret;
  }

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=2,START_TIME=? where TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)".
   * 
   * @param promoteTime the start time of promoted AIS sync
   * @param accountId account Id
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute(long promoteTime,long accountId, ISQLExceptionFilter filter) throws PersistenceException {
      AISPromoteUser q = new AISPromoteUser( promoteTime,accountId );
      return q.executeStatement(filter, false, false);

  }

  /**
   * 
   * This static utility driver is used to execute "Update @tab(GRADUATED_SYNC)set GS_STATE=2,START_TIME=? where TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)".
   * It will be run in enterprise migration configuration.
   * 
   * @param promoteTime the start time of promoted AIS sync
   * @param accountId account Id
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration(long promoteTime,long accountId, ISQLExceptionFilter filter) throws PersistenceException {
      // Same install-and-reset pattern as the overload without a filter. The filter changes only
      // SQL error handling, not the executor.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AISPromoteUser q = new AISPromoteUser(promoteTime,accountId);
      int ret;
      try
      {
        ret = q.executeStatement(filter, false, false);
      }
      finally
      {
        // The reset runs even when the filter rethrows, so the thread default is never left on the
        // migration executor.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return ret;
  }

  // Parameters
  private final long m_promoteTime;
  private final long m_accountId;

  /**
   * Constructs prepared statement parameters for execution using driver execute(parameters)
   * 
   * @param promoteTime the start time of promoted AIS sync
   * @param accountId account Id
   */
  public AISPromoteUser(long promoteTime,long accountId)
  
 {
    super();
    // The promote time is bound to START_TIME, and the account id only selects rows. Rows whose
    // GS_STATE is 0 or 1 are left untouched, so the return value can be 0.
    m_promoteTime = promoteTime;
    m_accountId = accountId;
  }

  /**
   * Method is used to assign query parameter specified in constructor
   *
   * @param statement
   * @throws SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
            
            // The bind order must follow the placeholders in s_SQL: START_TIME first, then
            // TS_ACCOUNT_ID. Swapping these lines would write the account id into START_TIME.
            statement.setLong( 1, m_promoteTime);
            statement.setLong( 2, m_accountId);
  } 
}

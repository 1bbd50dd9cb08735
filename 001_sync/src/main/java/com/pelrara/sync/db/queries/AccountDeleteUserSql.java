package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.SQLException;

//DELETE FROM account WHERE ACCOUNT_ID=?
public final class AccountDeleteUserSql extends AbstractUpdateStatement {
  
  // SQL Statement String
  private static final String s_SQL = "DELETE FROM account WHERE ACCOUNT_ID=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ACCOUNT)where account_id=?");
  public String getSqlString()  { 

	return s_SQL;
	
  } 

  /**
   * 
   * This static utility driver is used to execute "DELETE FROM account WHERE ACCOUNT_ID=?".
   * 
   * @param accountid the account id
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute(long accountid) throws PersistenceException {
      AccountDeleteUserSql q = new AccountDeleteUserSql( accountid );
      // The second flag is true here, unlike the update statements in this package. Keep it when
      // editing any of the four drivers.
      return q.executeStatement(false, true);

  }

  /**
   * 
   * This static utility driver is used to execute "DELETE FROM account WHERE ACCOUNT_ID=?".
   * It will be run in enterprise migration configuration.
   * 
   * @param accountid the account id
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration(long accountid) throws PersistenceException {
      // The executor is swapped for this thread only; the finally block below restores it.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AccountDeleteUserSql q = new AccountDeleteUserSql(accountid);
      int ret;
      try
      {
        ret = q.executeStatement(false, true);
      }
      finally
      {
        // The reset runs even when the delete fails, so the thread does not stay on the migration
        // executor.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return ret;
  }

  /**
   * 
   * This static utility driver is used to execute "DELETE FROM account WHERE ACCOUNT_ID=?".
   * 
   * @param accountid the account id
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute(long accountid, ISQLExceptionFilter filter) throws PersistenceException {
      AccountDeleteUserSql q = new AccountDeleteUserSql( accountid );
      // This uses the same flags as the overload without a filter; only SQL error handling
      // differs.
      return q.executeStatement(filter, false, true);

  }

  /**
   * 
   * This static utility driver is used to execute "DELETE FROM account WHERE ACCOUNT_ID=?".
   * It will be run in enterprise migration configuration.
   * 
   * @param accountid the account id
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration(long accountid, ISQLExceptionFilter filter) throws PersistenceException {
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AccountDeleteUserSql q = new AccountDeleteUserSql(accountid);
      int ret;
      try
      {
        ret = q.executeStatement(filter, false, true);
      }
      finally
      {
        // This always restores the default executor, whether the delete succeeds or throws.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return ret;
  }

  // Parameters
  private final long m_accountid;

  /**
   * Constructs prepared statement parameters for execution using driver execute(parameters)
   * 
   * @param accountid the account id
   */
  public AccountDeleteUserSql(long accountid)
  
 {
    super();
    // The id alone selects the rows. A nonexistent id deletes nothing and returns 0.
    m_accountid = accountid;
  }

  /**
   * Method is used to assign query parameter specified in constructor
   *
   * @param statement
   * @throws SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
            
            statement.setLong( 1, m_accountid);
  } 
}

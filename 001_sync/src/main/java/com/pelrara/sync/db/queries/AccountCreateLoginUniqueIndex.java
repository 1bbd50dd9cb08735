package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.SQLException;

//CREATE UNIQUE INDEX @index(IDX_ACCOUNT_UNIQUE)ON @tab(ACCOUNT)(LOGIN_NAME)@PCTFREE(10)
public final class AccountCreateLoginUniqueIndex extends AbstractUpdateStatement {
  
  // SQL Statement String
  private static final String s_SQLDB2 = "CREATE UNIQUE INDEX IDX_ACCOUNT_UNIQUE ON account (LOGIN_NAME) PCTFREE 10 ";
  /**
   * SQL Server's fillfactor 90 leaves the same free space as DB2's PCTFREE 10: 100 - 10 = 90.
   */
  private static final String s_SQLServer = "CREATE UNIQUE INDEX IDX_ACCOUNT_UNIQUE ON account (LOGIN_NAME) with fillfactor = 90";
  private static final String s_SQLCloudscape = "CREATE UNIQUE INDEX IDX_ACCOUNT_UNIQUE ON account (LOGIN_NAME)";
  private static final String s_MySQL = "CREATE UNIQUE INDEX IDX_ACCOUNT_UNIQUE ON account (LOGIN_NAME)";
  private static final String s_SQLDB2AS400 = "CREATE UNIQUE INDEX IDX_ACCOUNT_UNIQUE ON account (LOGIN_NAME)";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("CREATE UNIQUE INDEX @index(IDX_ACCOUNT_UNIQUE)ON @tab(ACCOUNT)(LOGIN_NAME)@PCTFREE(10)");
  
    /**
     * The checks run in order and the first true one wins. Any database not matched falls through
     * to the DB2 form with PCTFREE.
     */
    public String getSqlString() { 
        
        // return the query string depending on the database
        if (isSQLServer()) {
            return s_SQLServer;
        }
        else if (isMySQL()) {
            return s_MySQL;
        }
        else if (isAS400DB2()) {
            return s_SQLDB2AS400;
        }
        else if (isCloudscape()) {
        	return s_SQLCloudscape;
        }
        else {
            return s_SQLDB2;
        }
  } 

  /**
   * 
   * This static utility driver is used to execute "CREATE UNIQUE INDEX @index(IDX_ACCOUNT_UNIQUE)ON @tab(ACCOUNT)(LOGIN_NAME)@PCTFREE(10)".
   * 
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute() throws PersistenceException {
      AccountCreateLoginUniqueIndex q = new AccountCreateLoginUniqueIndex( );
      // Creating the index fails if LOGIN_NAME already has duplicate values or the index already
      // exists. That error reaches the caller as a PersistenceException unless a filter handles
      // it.
      return q.executeStatement(false, false);

  }

  /**
   * 
   * This static utility driver is used to execute "CREATE UNIQUE INDEX @index(IDX_ACCOUNT_UNIQUE)ON @tab(ACCOUNT)(LOGIN_NAME)@PCTFREE(10)".
   * It will be run in enterprise migration configuration.
   * 
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration() throws PersistenceException {
      // This installs the migration executor for this thread only; it is reset in finally.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AccountCreateLoginUniqueIndex q = new AccountCreateLoginUniqueIndex();
      int ret;
      try
      {
        ret = q.executeStatement(false, false);
      }
      finally
      {
        // The reset runs even when the index creation fails, so later statements are not routed to
        // migration.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return ret;
  }

  /**
   * 
   * This static utility driver is used to execute "CREATE UNIQUE INDEX @index(IDX_ACCOUNT_UNIQUE)ON @tab(ACCOUNT)(LOGIN_NAME)@PCTFREE(10)".
   * 
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException {
      AccountCreateLoginUniqueIndex q = new AccountCreateLoginUniqueIndex( );
      return q.executeStatement(filter, false, false);

  }

  /**
   * 
   * This static utility driver is used to execute "CREATE UNIQUE INDEX @index(IDX_ACCOUNT_UNIQUE)ON @tab(ACCOUNT)(LOGIN_NAME)@PCTFREE(10)".
   * It will be run in enterprise migration configuration.
   * 
   * @param filter an additional SQLExceptionFilter that will be used
   * @return number of deleted/updated rows
   * @exception PersistenceException exception for SQL execution or connection
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException {
      // Same as above, with the filter applied to SQL errors from the create.
      StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
      AccountCreateLoginUniqueIndex q = new AccountCreateLoginUniqueIndex();
      int ret;
      try
      {
        ret = q.executeStatement(filter, false, false);
      }
      finally
      {
        // This always restores the thread default, including when the filter rethrows.
        StatementExecuter.resetThreadDefaultStatementExecuter();          }
      return ret;
  }

  /**
   * Constructs prepared statement parameters for execution using driver execute(parameters)
   * 
   */
  public AccountCreateLoginUniqueIndex()
  
 {
    super();
    
  }

  /**
   * Method is used to assign query parameter specified in constructor
   *
   * @param statement
   * @throws SQLException
   */
  @Override
  protected void setParameters(java.sql.PreparedStatement statement) throws SQLException {
  } 
}

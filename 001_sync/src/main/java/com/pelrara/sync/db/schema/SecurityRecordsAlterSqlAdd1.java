/*
 * Adds a SMALLINT column SECURITY_APP_FLAG_FAILED to SEC_RECORDS. The same SQL text is used for
 * every database. Static entry points create an instance and run it through the inherited
 * executeStatement. The enterprise-migration entry points wrap that run with a thread-default
 * EnterpriseMigrationStatementExecutor, which is reset afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsAlterSqlAdd1
	extends AbstractUpdateStatement
{

  /**
   * No database check is made. Every dialect gets s_SQL unchanged.
   */
  @Override
  public String getSqlString()
  {
  	return s_SQL;
  }

  private static final String s_SQL = "ALTER TABLE SEC_RECORDS ADD SECURITY_APP_FLAG_FAILED SMALLINT";

  /**
   * Passes the flags false,true to executeStatement.
   */
  public static int execute() throws PersistenceException
  {
    SecurityRecordsAlterSqlAdd1 stmt = new SecurityRecordsAlterSqlAdd1();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Installed before the try, so the reset in finally always pairs with a completed set.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityRecordsAlterSqlAdd1 stmt = new SecurityRecordsAlterSqlAdd1();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Runs even if executeStatement throws, so the thread's default executer is restored.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Like execute(), but the caller's filter is passed to executeStatement as well.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityRecordsAlterSqlAdd1 stmt = new SecurityRecordsAlterSqlAdd1();
    return stmt.executeStatement(filter,false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute(ISQLExceptionFilter)
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityRecordsAlterSqlAdd1 stmt = new SecurityRecordsAlterSqlAdd1();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * The ALTER TABLE text has no ? markers, so binding is a no-op.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

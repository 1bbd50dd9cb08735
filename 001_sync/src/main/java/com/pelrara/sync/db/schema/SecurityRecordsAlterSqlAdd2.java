/*
 * Adds a SMALLINT column SECURITY_REASON_CODE to SEC_RECORDS, using one SQL text for all
 * databases. Each static entry point builds a new instance and calls the inherited
 * executeStatement, which takes its text from getSqlString. The enterprise-migration entry points
 * first put an EnterpriseMigrationStatementExecutor in place as the thread default, then remove it
 * in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsAlterSqlAdd2
	extends AbstractUpdateStatement
{

  /**
   * Returns s_SQL whatever the database, because no dialect test is made.
   */
  @Override
  public String getSqlString()
  {
  	return s_SQL;
  }

  private static final String s_SQL = "ALTER TABLE SEC_RECORDS ADD SECURITY_REASON_CODE SMALLINT";

  /**
   * Uses the flag pair false,true.
   */
  public static int execute() throws PersistenceException
  {
    SecurityRecordsAlterSqlAdd2 stmt = new SecurityRecordsAlterSqlAdd2();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Set ahead of the try, so the finally only undoes a set that succeeded.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityRecordsAlterSqlAdd2 stmt = new SecurityRecordsAlterSqlAdd2();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Executes on both success and exception, so the thread does not keep the migration
      // executer.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Same as execute(), plus the caller's filter handed to executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityRecordsAlterSqlAdd2 stmt = new SecurityRecordsAlterSqlAdd2();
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
      SecurityRecordsAlterSqlAdd2 stmt = new SecurityRecordsAlterSqlAdd2();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * The statement carries no ? parameters, so there is nothing to set.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

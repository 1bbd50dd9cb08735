/*
 * Adds a BIGINT column APPROVAL_TIME to SEC_RECORDS with a single SQL text for every database.
 * Each static entry point creates an instance and hands control to the inherited executeStatement,
 * which reads getSqlString. The enterprise-migration entry points set an
 * EnterpriseMigrationStatementExecutor as the thread default for the call and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsAlterSqlAddApprovalTime
	extends AbstractUpdateStatement
{

  /**
   * Returns s_SQL for every database, because no dialect check is made.
   */
  @Override
  public String getSqlString()
  {
  	return s_SQL;
  }

  private static final String s_SQL = "ALTER TABLE SEC_RECORDS ADD APPROVAL_TIME BIGINT";

  /**
   * Uses the flag pair false,true.
   */
  public static int execute() throws PersistenceException
  {
    SecurityRecordsAlterSqlAddApprovalTime stmt = new SecurityRecordsAlterSqlAddApprovalTime();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Installed before the try, so the reset only ever runs after a successful install.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityRecordsAlterSqlAddApprovalTime stmt = new SecurityRecordsAlterSqlAddApprovalTime();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Runs even when the statement fails, so the migration executer never outlives the call on
      // this thread.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Same as execute(), except that the caller's filter also goes to executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityRecordsAlterSqlAddApprovalTime stmt = new SecurityRecordsAlterSqlAddApprovalTime();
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
      SecurityRecordsAlterSqlAddApprovalTime stmt = new SecurityRecordsAlterSqlAddApprovalTime();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * The DDL contains no ? placeholders, so there is nothing to bind.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

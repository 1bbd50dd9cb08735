/*
 * Adds a SMALLINT column APPROVAL_FLAG to SEC_RECORDS, using one SQL text for all databases.
 * Static entry points each build an instance and call the inherited executeStatement, which uses
 * getSqlString for the text. The enterprise-migration entry points put an
 * EnterpriseMigrationStatementExecutor in place as the thread default and reset it in a finally
 * block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsAlterSqlAddApprovalFlag
	extends AbstractUpdateStatement
{

  /**
   * No dialect test is made, so every database receives s_SQL.
   */
  @Override
  public String getSqlString()
  {
  	return s_SQL;
  }

  private static final String s_SQL = "ALTER TABLE SEC_RECORDS ADD APPROVAL_FLAG SMALLINT";

  /**
   * Passes false,true as the two flags to executeStatement.
   */
  public static int execute() throws PersistenceException
  {
    SecurityRecordsAlterSqlAddApprovalFlag stmt = new SecurityRecordsAlterSqlAddApprovalFlag();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Set before entering the try, so the finally only resets what was actually set.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityRecordsAlterSqlAddApprovalFlag stmt = new SecurityRecordsAlterSqlAddApprovalFlag();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Runs whether executeStatement returns or throws, so later work on this thread uses the
      // normal executer again.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Like execute(), with the caller's filter passed through to executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityRecordsAlterSqlAddApprovalFlag stmt = new SecurityRecordsAlterSqlAddApprovalFlag();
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
      SecurityRecordsAlterSqlAddApprovalFlag stmt = new SecurityRecordsAlterSqlAddApprovalFlag();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * The ALTER TABLE text has no placeholders, so there are no parameters to bind.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

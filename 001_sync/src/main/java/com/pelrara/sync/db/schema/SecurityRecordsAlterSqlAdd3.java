/*
 * Adds a VARCHAR(754) column REQUESTER_ID to SEC_RECORDS. Four of the five dialect texts are
 * identical; only the AS/400 form adds a CCSID clause. Static entry points each make an instance
 * and run it through the inherited executeStatement. The enterprise-migration entry points install
 * a thread-default EnterpriseMigrationStatementExecutor and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsAlterSqlAdd3
	extends AbstractUpdateStatement
{

  /**
   * The AS/400 check precedes the DB2 check, so the CCSID text is used whenever isAS400DB2 holds.
   * Databases that match no test get s_SQLServer.
   */
  @Override
  public String getSqlString()
  {
    if (isAS400DB2()) return s_SQLDB2AS400;
    else if (isDB2()) return s_SQLDB2;
    else if (isCloudscape()) return s_SQLCloudscape;
    else if (isMySQL()) return s_MySQL;
    else return s_SQLServer;
  }

  private static final String s_SQLDB2 = "ALTER TABLE SEC_RECORDS ADD REQUESTER_ID VARCHAR(754)";

  private static final String s_SQLServer = "ALTER TABLE SEC_RECORDS ADD REQUESTER_ID VARCHAR(754)";

  private static final String s_MySQL = "ALTER TABLE SEC_RECORDS ADD REQUESTER_ID VARCHAR(754)";

  private static final String s_SQLCloudscape = "ALTER TABLE SEC_RECORDS ADD REQUESTER_ID VARCHAR(754)";

  /**
   * The only text that differs, by the trailing CCSID clause on the column.
   */
  private static final String s_SQLDB2AS400 = "ALTER TABLE SEC_RECORDS ADD REQUESTER_ID VARCHAR(754)  CCSID 1208 ";

  /**
   * Uses the flags false,true, the same pair as the filter overloads.
   */
  public static int execute() throws PersistenceException
  {
    SecurityRecordsAlterSqlAdd3 stmt = new SecurityRecordsAlterSqlAdd3();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Placed before the try, so the reset only follows an installed executer.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityRecordsAlterSqlAdd3 stmt = new SecurityRecordsAlterSqlAdd3();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Runs even on exception, so the thread's default executer is restored before the caller
      // continues.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Same as execute(), but the caller's filter is also passed to executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityRecordsAlterSqlAdd3 stmt = new SecurityRecordsAlterSqlAdd3();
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
      SecurityRecordsAlterSqlAdd3 stmt = new SecurityRecordsAlterSqlAdd3();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * None of the texts have ? placeholders, so nothing is bound.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

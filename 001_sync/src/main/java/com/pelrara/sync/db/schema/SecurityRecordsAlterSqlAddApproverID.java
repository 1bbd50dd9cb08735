/*
 * Adds a VARCHAR(754) column APPROVER_ID to SEC_RECORDS. The text is chosen per database, and only
 * the AS/400 form differs, by a CCSID clause. Static entry points create an instance and run it
 * through the inherited executeStatement, which takes its text from getSqlString and its bindings
 * from setParameters. The enterprise-migration entry points install a thread-default
 * EnterpriseMigrationStatementExecutor around the run and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityRecordsAlterSqlAddApproverID
	extends AbstractUpdateStatement
{

  /**
   * The AS/400 test runs first, so it wins over the DB2 test when both hold. Any database matching
   * no test gets the SQL Server text.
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

  private static final String s_SQLDB2 = "ALTER TABLE SEC_RECORDS ADD APPROVER_ID VARCHAR(754)";

  private static final String s_SQLServer = "ALTER TABLE SEC_RECORDS ADD APPROVER_ID VARCHAR(754)";

  private static final String s_MySQL = "ALTER TABLE SEC_RECORDS ADD APPROVER_ID VARCHAR(754)";

  private static final String s_SQLCloudscape = "ALTER TABLE SEC_RECORDS ADD APPROVER_ID VARCHAR(754)";

  /**
   * Identical to the other four forms except for the trailing CCSID clause on the new column.
   */
  private static final String s_SQLDB2AS400 = "ALTER TABLE SEC_RECORDS ADD APPROVER_ID VARCHAR(754)  CCSID 1208 ";

  /**
   * Passes false,true as the flags to executeStatement.
   */
  public static int execute() throws PersistenceException
  {
    SecurityRecordsAlterSqlAddApproverID stmt = new SecurityRecordsAlterSqlAddApproverID();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Set outside the try, so the finally only resets an installed executer.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityRecordsAlterSqlAddApproverID stmt = new SecurityRecordsAlterSqlAddApproverID();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Runs on both return and exception, so the thread's default executer does not stay
      // switched.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Like execute(), but the caller's filter is handed to executeStatement as well.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityRecordsAlterSqlAddApproverID stmt = new SecurityRecordsAlterSqlAddApproverID();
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
      SecurityRecordsAlterSqlAddApproverID stmt = new SecurityRecordsAlterSqlAddApproverID();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * No dialect text has a ? placeholder, so binding does nothing.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

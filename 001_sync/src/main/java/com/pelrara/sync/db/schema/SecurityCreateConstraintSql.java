/*
 * Adds the primary key PK_SEC_RECORDS on (USER_ID, DEVICE_ID) to sec_records, choosing per
 * database which options go with it. Static entry points each build a new instance and run it
 * through the inherited executeStatement, which reads the text from getSqlString and binds through
 * setParameters. The enterprise-migration entry points set a thread-default
 * EnterpriseMigrationStatementExecutor before running and reset it in a finally block.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityCreateConstraintSql
	extends AbstractUpdateStatement
{

  /**
   * Checks AS/400 before plain DB2, so the AS/400 text is used whenever that test passes. Anything
   * not matched falls through to the SQL Server form.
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

  /**
   * PCTFREE 10 keeps ten percent of each index page free on DB2. The SQL Server text gets the same
   * effect from fillfactor 90.
   */
  private static final String s_SQLDB2 = "ALTER TABLE sec_records ADD CONSTRAINT PK_SEC_RECORDS PRIMARY KEY(USER_ID ,DEVICE_ID ) PCTFREE 10 ";

  private static final String s_SQLServer = "ALTER TABLE sec_records ADD CONSTRAINT PK_SEC_RECORDS PRIMARY KEY(USER_ID ,DEVICE_ID ) with fillfactor = 90";

  /**
   * The prefix lengths make MySQL index only the first 384 characters of each column, so two keys
   * that differ only after that point count as duplicates.
   */
  private static final String s_MySQL = "ALTER TABLE sec_records ADD CONSTRAINT PK_SEC_RECORDS PRIMARY KEY(USER_ID (384),DEVICE_ID (384))";

  /**
   * The Cloudscape and AS/400 forms carry no storage options.
   */
  private static final String s_SQLCloudscape = "ALTER TABLE sec_records ADD CONSTRAINT PK_SEC_RECORDS PRIMARY KEY(USER_ID ,DEVICE_ID )";

  private static final String s_SQLDB2AS400 = "ALTER TABLE sec_records ADD CONSTRAINT PK_SEC_RECORDS PRIMARY KEY(USER_ID ,DEVICE_ID )";

  public static int execute() throws PersistenceException
  {
    SecurityCreateConstraintSql stmt = new SecurityCreateConstraintSql();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Set outside the try, so a failure while creating the executor never reaches the reset.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityCreateConstraintSql stmt = new SecurityCreateConstraintSql();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Runs whether the statement succeeds or throws, so the migration executer never stays on
      // the thread.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Same as execute() except that the caller's filter also goes to executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityCreateConstraintSql stmt = new SecurityCreateConstraintSql();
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
      SecurityCreateConstraintSql stmt = new SecurityCreateConstraintSql();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * The constraint DDL has no placeholders, so no values are bound.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

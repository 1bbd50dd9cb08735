/*
 * Widens the USER_ID column of sec_records to VARCHAR(514) with one ALTER TABLE statement whose
 * wording depends on the database in use. Each static entry point creates a fresh instance and
 * calls the inherited executeStatement, which gets its text from getSqlString and its bindings
 * from setParameters. The enterprise-migration entry points install a thread-wide
 * EnterpriseMigrationStatementExecutor for the call and always remove it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SecurityAlterUsernameLength
	extends AbstractUpdateStatement
{

  /**
   * The database kinds are tested in order. The AS/400 test comes before the plain DB2 test, so
   * when both hold, the CCSID form wins. A database that matches none of the tests gets the SQL
   * Server text.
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

  private static final String s_SQLDB2 = "ALTER TABLE sec_records ALTER COLUMN USER_ID SET DATA TYPE VARCHAR(514)";

  /**
   * This form and the MySQL form repeat NOT NULL because in these dialects the new column
   * definition replaces the old one, including its nullability.
   */
  private static final String s_SQLServer = "ALTER TABLE sec_records ALTER COLUMN USER_ID NVARCHAR(514)NOT NULL ";

  private static final String s_MySQL = "ALTER TABLE sec_records MODIFY USER_ID VARCHAR(514) NOT NULL";

  private static final String s_SQLCloudscape = "ALTER TABLE sec_records ALTER COLUMN USER_ID SET DATA TYPE VARCHAR(514)";

  private static final String s_SQLDB2AS400 = "ALTER TABLE sec_records ALTER COLUMN USER_ID SET DATA TYPE VARCHAR(514)  CCSID 1208 ";

  /**
   * Passes the flags false,true, the same pair as the filter overloads.
   */
  public static int execute() throws PersistenceException
  {
    SecurityAlterUsernameLength stmt = new SecurityAlterUsernameLength();
    return stmt.executeStatement(false,true);
  }

  /**
   * executes the DDL during EnterpriseMigration, with the thread's default
   * StatementExecuter set to an EnterpriseMigrationStatementExecutor.
   * @see #execute()
   */
  public static int executeEnterpriseMigration()throws PersistenceException
  {
    // Installed before the try, so the finally only resets an executer that was actually set.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    
    try
    {
      SecurityAlterUsernameLength stmt = new SecurityAlterUsernameLength();
      return stmt.executeStatement(false,false);
    }
    finally
    {  
      // Runs even when executeStatement throws, so later statements on this thread stop using the
      // migration executer.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
  }
    

  /**
   * Same as execute() except that the caller's filter is handed to executeStatement.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    SecurityAlterUsernameLength stmt = new SecurityAlterUsernameLength();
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
      SecurityAlterUsernameLength stmt = new SecurityAlterUsernameLength();
      return stmt.executeStatement(filter,false,true);
    }
    finally
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();  
    }
  }

  /**
   * No SQL text here holds a ? placeholder, so there is nothing to bind.
   */
  @Override
  protected void setParameters(PreparedStatement statement) throws SQLException
  {/* does nothing */
  }
}

/*
 * Creates index IDX_USERS_F on the FMAILFILE column of the users table. getSqlString selects the
 * dialect text through the inherited database checks, and each static entry point runs a new
 * instance via executeStatement. The enterprise-migration entry points set a thread-default
 * EnterpriseMigrationStatementExecutor for that run and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UserCreateFMailFileIdx extends AbstractUpdateStatement
{
  /**
   * DB2's PCTFREE 10 and SQL Server's fill factor 90 each leave about ten percent of every page
   * free. The other dialects take no storage option.
   */
  private static final String s_SQLDB2 = "CREATE INDEX IDX_USERS_F ON users (FMAILFILE) PCTFREE 10 ";
  
  private static final String s_SQLServer = "CREATE INDEX IDX_USERS_F ON users (FMAILFILE) with fillfactor = 90";
  
  private static final String s_MySQL = "CREATE INDEX IDX_USERS_F ON users (FMAILFILE)";
  
  private static final String s_SQLCloudscape = "CREATE INDEX IDX_USERS_F ON users (FMAILFILE)";
  
  private static final String s_SQLDB2AS400 = "CREATE INDEX IDX_USERS_F ON users (FMAILFILE)";


  /**
   * The first matching check returns, so AS/400 DB2 is handled before plain DB2. A database that
   * matches none gets the SQL Server text.
   */
  public String getSqlString()
  {
    if (isAS400DB2())
      return s_SQLDB2AS400;
    if (isDB2())
      return s_SQLDB2;
    if (isCloudscape())
      return s_SQLCloudscape;
    if (isMySQL())
      return s_MySQL;

    return s_SQLServer;
  }

  
  /**
   * A new instance is executed with flags false, true.
   */
  public static int execute() throws PersistenceException
  {
    UserCreateFMailFileIdx stmt = new UserCreateFMailFileIdx();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // Swapped before the statement is built. The finally block resets the thread default even when
    // index creation throws.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UserCreateFMailFileIdx stmt = new UserCreateFMailFileIdx();
    int ret;
    // This migration path alone passes false as the second flag.
    try {  ret = stmt.executeStatement(false, false);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }

  /**
   * Like execute(), but the caller's ISQLExceptionFilter is forwarded.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    UserCreateFMailFileIdx stmt = new UserCreateFMailFileIdx();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Filtered migration run using the same flags as execute().
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UserCreateFMailFileIdx stmt = new UserCreateFMailFileIdx();
    int ret;
    try {  ret = stmt.executeStatement(filter, false, true);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }
  
  
  /**
   * The index DDL takes no parameters.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}

/*
 * Widens the USERNAME column of the users table to 514 characters, with per-database ALTER syntax
 * chosen in getSqlString from the inherited database checks. The static methods construct an
 * instance and run it through executeStatement. The migration variants set an
 * EnterpriseMigrationStatementExecutor as the thread default first and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UserAlterUsernameLength extends AbstractUpdateStatement
{
  /**
   * DB2 and Cloudscape use SET DATA TYPE, which changes only the type. AS/400 additionally names a
   * CCSID.
   */
  private static final String s_SQLDB2 = "ALTER TABLE users ALTER COLUMN USERNAME SET DATA TYPE VARCHAR(514)";
  
  /**
   * SQL Server ALTER COLUMN and MySQL MODIFY redefine the whole column, so NOT NULL is restated;
   * without it these dialects would make the column nullable.
   */
  private static final String s_SQLServer = "ALTER TABLE users ALTER COLUMN USERNAME NVARCHAR(514)NOT NULL ";
  
  private static final String s_MySQL = "ALTER TABLE users MODIFY USERNAME VARCHAR(514) NOT NULL";
  
  private static final String s_SQLCloudscape = "ALTER TABLE users ALTER COLUMN USERNAME SET DATA TYPE VARCHAR(514)";
  
  private static final String s_SQLDB2AS400 = "ALTER TABLE users ALTER COLUMN USERNAME SET DATA TYPE VARCHAR(514)  CCSID 1208 ";


  /**
   * The first matching check decides, so AS/400 gets its CCSID variant rather than the plain DB2
   * text. Unrecognised databases receive the SQL Server NVARCHAR form.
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
   * Runs a new instance with flags false, true.
   */
  public static int execute() throws PersistenceException
  {
    UserAlterUsernameLength stmt = new UserAlterUsernameLength();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // The swap happens before the statement exists. The reset is in finally, so an exception from
    // the ALTER still clears the migration executor.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UserAlterUsernameLength stmt = new UserAlterUsernameLength();
    int ret;
    // This path passes false as the second flag; execute() passes true.
    try {  ret = stmt.executeStatement(false, false);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }

  /**
   * Forwards the caller's ISQLExceptionFilter, otherwise the same as execute().
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    UserAlterUsernameLength stmt = new UserAlterUsernameLength();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Filtered migration call; its flags match execute(), not the no-filter migration method.
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UserAlterUsernameLength stmt = new UserAlterUsernameLength();
    int ret;
    try {  ret = stmt.executeStatement(filter, false, true);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }
  
  
  /**
   * No parameters exist in the ALTER text.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}

/*
 * Makes USERNAME the primary key of the users table under the constraint name PK_USERS.
 * getSqlString chooses the dialect wording from the inherited database checks, and the static
 * entry points each run a fresh instance through executeStatement. In SQL, adding a primary key
 * requires every existing USERNAME to be non-null and unique, so the statement fails on tables
 * that break this.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UserCreateConstraintSql extends AbstractUpdateStatement
{
  /**
   * Only the DB2 and SQL Server forms set index page free space (PCTFREE 10, fill factor 90). The
   * rest rely on database defaults.
   */
  private static final String s_SQLDB2 = "ALTER TABLE users ADD CONSTRAINT PK_USERS PRIMARY KEY(USERNAME) PCTFREE 10 ";
  
  private static final String s_SQLServer = "ALTER TABLE users ADD CONSTRAINT PK_USERS PRIMARY KEY(USERNAME) with fillfactor = 90";
  
  private static final String s_MySQL = "ALTER TABLE users ADD CONSTRAINT PK_USERS PRIMARY KEY(USERNAME)";
  
  private static final String s_SQLCloudscape = "ALTER TABLE users ADD CONSTRAINT PK_USERS PRIMARY KEY(USERNAME)";
  
  private static final String s_SQLDB2AS400 = "ALTER TABLE users ADD CONSTRAINT PK_USERS PRIMARY KEY(USERNAME)";


  /**
   * AS/400 is tested ahead of generic DB2 because the first true check returns. SQL Server syntax
   * is the default when no other check matches.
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
   * Executes a new instance with flags false, true.
   */
  public static int execute() throws PersistenceException
  {
    UserCreateConstraintSql stmt = new UserCreateConstraintSql();
    return stmt.executeStatement(false, true);
  }
  
  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // The thread default executor is replaced before construction. The finally block resets it
    // whether or not the constraint is created.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UserCreateConstraintSql stmt = new UserCreateConstraintSql();
    int ret;
    // The second flag is false here, in contrast to execute() and both filtered calls.
    try {  ret = stmt.executeStatement(false, false);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }

  /**
   * Passes the supplied filter on to executeStatement with execute()'s flags.
   */
  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    UserCreateConstraintSql stmt = new UserCreateConstraintSql();
    return stmt.executeStatement(filter, false, true);
  }
  
  /**
   * Same executor handling as the unfiltered migration method, but with flags false, true and the
   * filter forwarded.
   */
  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UserCreateConstraintSql stmt = new UserCreateConstraintSql();
    int ret;
    try {  ret = stmt.executeStatement(filter, false, true);   } 
    finally 
    { 
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }  
    return ret;
  }
  
  
  /**
   * Fixed DDL with no placeholders, so nothing is bound.
   */
  protected void setParameters(PreparedStatement statement) throws SQLException
  {
  }
}

/*
 * Creates the graduated_sync table, which holds a state (defaulting to 0) and an optional start
 * time for each account and PIM type. getSqlString picks the CREATE TABLE text for the current
 * database, and the inherited executeStatement runs it. Each static entry point builds a fresh
 * statement. The enterprise-migration variants install a migration statement executer as the
 * thread default before running it and reset it afterwards.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GraduatedSyncCreateSql extends AbstractUpdateStatement
{

  /**
   * The DDL has no placeholders, so there is nothing to bind.
   */
  protected void setParameters(PreparedStatement statement)
      throws SQLException
  {
  }

  /**
   * The checks run in a fixed order and the first match returns, so the AS/400 DB2 text takes
   * precedence over the general DB2 text. Any database that is not matched falls through to the
   * SQL Server text.
   */
  public String getSqlString()
  {
    if (isAS400DB2())
    {
      return s_SQLDB2AS400;
    }
    if (isDB2())
    {
      return s_SQLDB2;
    }
    if (isCloudscape())
    {
      return s_SQLCloudscape;
    }
    if (isMySQL())
    {
      return s_MySQL;
    }
    return s_SQLServer;
  }

  /**
   * Only the DB2 variant adds a tablespace clause; the other four strings are identical.
   */
  private static final String s_SQLDB2 = "CREATE TABLE graduated_sync (TS_ACCOUNT_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,GS_STATE INTEGER NOT NULL DEFAULT 0,START_TIME BIGINT) IN TRAVELERTS ";

  private static final String s_SQLServer = "CREATE TABLE graduated_sync (TS_ACCOUNT_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,GS_STATE INTEGER NOT NULL DEFAULT 0,START_TIME BIGINT)";

  private static final String s_MySQL = "CREATE TABLE graduated_sync (TS_ACCOUNT_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,GS_STATE INTEGER NOT NULL DEFAULT 0,START_TIME BIGINT)";

  private static final String s_SQLCloudscape = "CREATE TABLE graduated_sync (TS_ACCOUNT_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,GS_STATE INTEGER NOT NULL DEFAULT 0,START_TIME BIGINT)";

  private static final String s_SQLDB2AS400 = "CREATE TABLE graduated_sync (TS_ACCOUNT_ID BIGINT NOT NULL,PIM_TYPE INTEGER NOT NULL,GS_STATE INTEGER NOT NULL DEFAULT 0,START_TIME BIGINT)";

  public static int execute() throws PersistenceException
  {
    com.pelrara.sync.db.schema.GraduatedSyncCreateSql stmt = new com.pelrara.sync.db.schema.GraduatedSyncCreateSql();
    return stmt.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // This must come before executeStatement so that the CREATE TABLE runs through the migration
    // executer.
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GraduatedSyncCreateSql stmt = new com.pelrara.sync.db.schema.GraduatedSyncCreateSql();
    int ret;
    try
    {
      // This passes false as the second flag, where the other three entry points pass true.
      ret = stmt.executeStatement(false, false);
    }
    finally
    {
      // The reset is in finally so the migration executer is removed even when executeStatement
      // throws.
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.schema.GraduatedSyncCreateSql stmt = new com.pelrara.sync.db.schema.GraduatedSyncCreateSql();
    return stmt.executeStatement(filter,false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GraduatedSyncCreateSql stmt = new com.pelrara.sync.db.schema.GraduatedSyncCreateSql();
    int ret;
    try
    {
      ret = stmt.executeStatement(filter, false, true);
    }
    finally
    {
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

}

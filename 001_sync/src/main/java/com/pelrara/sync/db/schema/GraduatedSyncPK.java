/*
 * Adds the primary key PK_GRADUATED_SYNC on (TS_ACCOUNT_ID, PIM_TYPE) to graduated_sync, so each
 * account can hold at most one row per PIM type. The table must exist, and the ALTER fails if
 * duplicate pairs are already present. getSqlString picks the database dialect. The static entry
 * points run it, optionally under a migration statement executer that is set as the thread default
 * and reset in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GraduatedSyncPK extends AbstractUpdateStatement
{

  protected void setParameters(PreparedStatement statement)
      throws SQLException
  {
  }

  public String getSqlString()
  {
    // The first matching check wins, so AS/400 DB2 is tested before general DB2, and unmatched
    // databases get the SQL Server text.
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
   * PCTFREE 10 here and fillfactor 90 on SQL Server both leave about a tenth of each index page
   * free. The other three dialects use the plain constraint.
   */
  private static final String s_SQLDB2 ="ALTER TABLE graduated_sync ADD CONSTRAINT PK_GRADUATED_SYNC PRIMARY KEY(TS_ACCOUNT_ID,PIM_TYPE) PCTFREE 10 ";
  private static final String s_SQLServer ="ALTER TABLE graduated_sync ADD CONSTRAINT PK_GRADUATED_SYNC PRIMARY KEY(TS_ACCOUNT_ID,PIM_TYPE) with fillfactor = 90";
  private static final String s_MySQL ="ALTER TABLE graduated_sync ADD CONSTRAINT PK_GRADUATED_SYNC PRIMARY KEY(TS_ACCOUNT_ID,PIM_TYPE)";
  private static final String s_SQLCloudscape ="ALTER TABLE graduated_sync ADD CONSTRAINT PK_GRADUATED_SYNC PRIMARY KEY(TS_ACCOUNT_ID,PIM_TYPE)";
  private static final String s_SQLDB2AS400 ="ALTER TABLE graduated_sync ADD CONSTRAINT PK_GRADUATED_SYNC PRIMARY KEY(TS_ACCOUNT_ID,PIM_TYPE)";
  
  public static int execute() throws PersistenceException
  {
    com.pelrara.sync.db.schema.GraduatedSyncPK stmt = new com.pelrara.sync.db.schema.GraduatedSyncPK();
    return stmt.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException
  {
    // This must be installed before executeStatement so the ALTER runs through the migration
    // executer.
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GraduatedSyncPK stmt = new com.pelrara.sync.db.schema.GraduatedSyncPK();
    int ret;
    try
    {
      // This uses false for the second flag, where the other entry points use true.
      ret = stmt.executeStatement(false, false);
    }
    finally
    {
      // The reset is in finally so a failed ALTER does not leave the migration executer in place.
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.schema.GraduatedSyncPK stmt = new com.pelrara.sync.db.schema.GraduatedSyncPK();
    return stmt.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GraduatedSyncPK stmt = new com.pelrara.sync.db.schema.GraduatedSyncPK();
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

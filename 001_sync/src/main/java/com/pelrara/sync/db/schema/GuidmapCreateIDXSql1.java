/*
 * Creates index IDX_GUIDMAP_1 on guidmap over TS_ACCOUNT_ID, BACKEND_GUID and CAF_GUID, all
 * ascending, with one SQL text for every database. Each static entry point builds a new statement
 * and runs it. The enterprise-migration entry points first set a migration statement executer as
 * the thread default and reset it in finally.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GuidmapCreateIDXSql1 extends AbstractUpdateStatement
{

  protected void setParameters(PreparedStatement statement)
      throws SQLException
  {
  }

  public String getSqlString()
  {
    // Column order matters here: the index serves lookups by account alone or by account plus
    // backend guid, but not by BACKEND_GUID alone.
    return s_SQL;
  }

  private static final String s_SQL ="CREATE INDEX IDX_GUIDMAP_1 ON guidmap (TS_ACCOUNT_ID ASC,BACKEND_GUID ASC,CAF_GUID ASC)"; 

  public static int execute() throws PersistenceException
  {
    com.pelrara.sync.db.schema.GuidmapCreateIDXSql1 stmt = new com.pelrara.sync.db.schema.GuidmapCreateIDXSql1();
    return stmt.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException
  {
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GuidmapCreateIDXSql1 stmt = new com.pelrara.sync.db.schema.GuidmapCreateIDXSql1();
    int ret;
    try
    {
      // The second flag is false, unlike the true passed by the other three entry points.
      ret = stmt.executeStatement(false, false);
    }
    finally
    {
      // This restores the thread default even when the CREATE INDEX fails.
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.schema.GuidmapCreateIDXSql1 stmt = new com.pelrara.sync.db.schema.GuidmapCreateIDXSql1();
    return stmt.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GuidmapCreateIDXSql1 stmt = new com.pelrara.sync.db.schema.GuidmapCreateIDXSql1();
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

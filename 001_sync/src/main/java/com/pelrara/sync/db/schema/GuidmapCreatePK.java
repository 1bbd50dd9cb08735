/*
 * Adds primary key PK_GUIDMAP on (TS_ACCOUNT_ID, CAF_GUID) to guidmap, so a CAF_GUID appears at
 * most once per account. The ALTER fails if the table is missing or already holds duplicate pairs.
 * getSqlString picks per-database text. The static entry points run it either directly or with a
 * migration statement executer set as the thread default for the duration of the call.
 */
package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class GuidmapCreatePK extends AbstractUpdateStatement
{

  /**
   * There is nothing to bind, because the DDL has no placeholders.
   */
  protected void setParameters(PreparedStatement statement)
      throws SQLException
  {
  }

  public String getSqlString()
  {
    // The first matching check returns, so AS/400 DB2 is tested before general DB2, and anything
    // unmatched gets the SQL Server text.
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
   * PCTFREE 10 and SQL Server's fillfactor 90 each keep roughly ten percent of index pages free.
   * MySQL, Cloudscape and AS/400 use the bare constraint.
   */
  private static final String s_SQLDB2 ="ALTER TABLE guidmap ADD CONSTRAINT PK_GUIDMAP PRIMARY KEY(TS_ACCOUNT_ID,CAF_GUID) PCTFREE 10 ";
  private static final String s_SQLServer ="ALTER TABLE guidmap ADD CONSTRAINT PK_GUIDMAP PRIMARY KEY(TS_ACCOUNT_ID,CAF_GUID) with fillfactor = 90";
  private static final String s_MySQL ="ALTER TABLE guidmap ADD CONSTRAINT PK_GUIDMAP PRIMARY KEY(TS_ACCOUNT_ID,CAF_GUID)";
  private static final String s_SQLCloudscape ="ALTER TABLE guidmap ADD CONSTRAINT PK_GUIDMAP PRIMARY KEY(TS_ACCOUNT_ID,CAF_GUID)";
  private static final String s_SQLDB2AS400 ="ALTER TABLE guidmap ADD CONSTRAINT PK_GUIDMAP PRIMARY KEY(TS_ACCOUNT_ID,CAF_GUID)";

  public static int execute() throws PersistenceException
  {
    com.pelrara.sync.db.schema.GuidmapCreatePK stmt = new com.pelrara.sync.db.schema.GuidmapCreatePK();
    return stmt.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration() throws PersistenceException
  {
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GuidmapCreatePK stmt = new com.pelrara.sync.db.schema.GuidmapCreatePK();
    int ret;
    try
    {
      // This passes false as the second flag, while the other entry points pass true.
      ret = stmt.executeStatement(false, false);
    }
    finally
    {
      // The reset is in finally, so it happens whether or not the ALTER succeeds.
      com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.schema.GuidmapCreatePK stmt = new com.pelrara.sync.db.schema.GuidmapCreatePK();
    return stmt.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(ISQLExceptionFilter filter) throws PersistenceException
  {
    com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
    com.pelrara.sync.db.schema.GuidmapCreatePK stmt = new com.pelrara.sync.db.schema.GuidmapCreatePK();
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

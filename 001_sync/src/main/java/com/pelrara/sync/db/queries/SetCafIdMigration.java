/*
 * Writes one long value into the GUIDNEXT column of the guidnext table and returns
 * executeStatement's int result. The static helpers bind the value to a new instance and run it
 * with both flags false, optionally with an ISQLExceptionFilter. The EnterpriseMigration variants
 * set a migration statement executer as the thread default only for that run.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SetCafIdMigration
  extends AbstractUpdateStatement
{
  //  This query sets the value held in the guidnext table.
  //  @dynamic-sql
  private static final String s_SQL = "UPDATE guidnext SET GUIDNEXT=?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(GUIDNEXT)SET GUIDNEXT=?");

  public String getSqlString()
  {
    return "UPDATE guidnext SET GUIDNEXT=?";
  }

  /**
   * The UPDATE has no WHERE clause, so every row in guidnext receives the value; an empty table
   * stays unchanged.
   */
  public static int execute(long lguid)
    throws PersistenceException
  {
    SetCafIdMigration q = new SetCafIdMigration(lguid);
    return q.executeStatement(false,false);
  }

  public static int executeEnterpriseMigration(long lguid)
    throws PersistenceException
  {
    // The finally reset restores the thread default executer whether or not the update succeeds.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SetCafIdMigration q = new SetCafIdMigration(lguid);
    int ret;
    try
    {
      ret = q.executeStatement(false,false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public static int execute(long lguid,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    SetCafIdMigration q = new SetCafIdMigration(lguid);
    return q.executeStatement(filter,false,false);
  }

  public static int executeEnterpriseMigration(long lguid,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SetCafIdMigration q = new SetCafIdMigration(lguid);
    int ret;
    try
    {
      ret = q.executeStatement(filter,false,false);
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  private final long m_lguid;

  public SetCafIdMigration(long lguid)
  {
    m_lguid = lguid;
  }

  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // The single placeholder is the new GUIDNEXT value.
    statement.setLong(1,m_lguid);
  }

}

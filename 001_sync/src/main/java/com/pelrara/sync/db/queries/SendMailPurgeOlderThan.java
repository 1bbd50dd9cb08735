/*
 * Deletes the sendmail rows of every account whose send time is strictly before one cutoff, and
 * returns executeStatement's int result. Static helpers bind the cutoff to a new instance and run
 * it with both flags false. The filter overloads pass an ISQLExceptionFilter through, and the
 * EnterpriseMigration variants swap in a migration statement executer as the thread default only
 * around the run.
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
import java.sql.Timestamp;

public final class SendMailPurgeOlderThan
  extends AbstractUpdateStatement 
{
  //  This query deletes all records in the sendmail table
  //  which were sent prior to the given time.
  //  @dynamic-sql
  private static final String s_SQL = "DELETE FROM sendmail WHERE TIMESENT<?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(SENDMAIL)where TIMESENT<?");

  public String getSqlString()
  {
    return "DELETE FROM sendmail WHERE TIMESENT<?";
  }

  /**
   * There is no account condition, so one call clears old rows across all accounts. A cutoff of
   * 00:00 keeps rows sent at exactly 00:00.
   */
  public static int execute(Timestamp purgeTime)
    throws PersistenceException
  {
    SendMailPurgeOlderThan q = new SendMailPurgeOlderThan(purgeTime);
    return q.executeStatement(false,false);
  }

  public static int executeEnterpriseMigration(Timestamp purgeTime)
    throws PersistenceException
  {
    // Installed before the run and reset in finally, so later statements on this thread use the
    // normal executer even after a failure.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SendMailPurgeOlderThan q = new SendMailPurgeOlderThan(purgeTime);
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

  public static int execute(Timestamp purgeTime,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    SendMailPurgeOlderThan q = new SendMailPurgeOlderThan(purgeTime);
    return q.executeStatement(filter,false,false);
  }

  public static int executeEnterpriseMigration(Timestamp purgeTime,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SendMailPurgeOlderThan q = new SendMailPurgeOlderThan(purgeTime);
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

  private final Timestamp   m_purgeTime;

  public SendMailPurgeOlderThan(Timestamp purgeTime)
  {
    m_purgeTime = purgeTime;
  }

  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // This is the only placeholder; a null cutoff binds SQL NULL and matches no rows.
    statement.setTimestamp(1,m_purgeTime);
  }

}

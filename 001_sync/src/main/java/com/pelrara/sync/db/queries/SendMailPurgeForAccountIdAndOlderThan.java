/*
 * Deletes one account's sendmail rows whose send time is strictly before a cutoff, and returns
 * executeStatement's int result. Each static helper binds the account ID and cutoff to a new
 * instance and runs it with both flags false. The overloads add an ISQLExceptionFilter that is
 * passed through to executeStatement. The EnterpriseMigration variants install a migration
 * statement executer as the thread default only for the run.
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

public final class SendMailPurgeForAccountIdAndOlderThan
  extends AbstractUpdateStatement
{
  //  This query deletes all records in the sendmail table for the given accountId
  //  which were sent prior to the given time.
  //  @dynamic-sql
  private static final String s_SQL = "DELETE FROM sendmail WHERE TS_ACCOUNT_ID=? AND TIMESENT<?";
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("DELETE FROM @tab(SENDMAIL)where TS_ACCOUNT_ID=? and TIMESENT<?");

  public String getSqlString()
  {
    return "DELETE FROM sendmail WHERE TS_ACCOUNT_ID=? AND TIMESENT<?";
  }

  /**
   * The comparison is a strict less-than: with a cutoff of 12:00, a row sent at 11:59 is deleted
   * and one sent exactly at 12:00 stays. Both flags are false here, unlike the configured
   * auto-commit value the select queries pass.
   */
  public static int execute(long accountId,Timestamp purgeTime)
    throws PersistenceException
  {
    SendMailPurgeForAccountIdAndOlderThan q = new SendMailPurgeForAccountIdAndOlderThan(accountId,purgeTime);
    return q.executeStatement(false,false);
  }

  public static int executeEnterpriseMigration(long accountId,Timestamp purgeTime)
    throws PersistenceException
  {
    // The reset runs in finally, so the thread default is restored even when the delete throws;
    // the result is returned only after that.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SendMailPurgeForAccountIdAndOlderThan q = new SendMailPurgeForAccountIdAndOlderThan(accountId,purgeTime);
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

  public static int execute(long accountId,Timestamp purgeTime,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    SendMailPurgeForAccountIdAndOlderThan q = new SendMailPurgeForAccountIdAndOlderThan(accountId,purgeTime);
    return q.executeStatement(filter,false,false);
  }

  public static int executeEnterpriseMigration(long accountId,Timestamp purgeTime,ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    SendMailPurgeForAccountIdAndOlderThan q = new SendMailPurgeForAccountIdAndOlderThan(accountId,purgeTime);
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

  private final long      m_accountId;

  private final Timestamp   m_purgeTime;

  /**
   * A null purgeTime binds SQL NULL, and TIMESENT<NULL is never true, so no rows match.
   */
  public SendMailPurgeForAccountIdAndOlderThan(long accountId,Timestamp purgeTime)
  {
    m_accountId = accountId;
    m_purgeTime = purgeTime;
  }

  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    // Parameter indexes follow the placeholder order: 1 is the account ID and 2 the cutoff.
    statement.setLong(1,m_accountId);
    statement.setTimestamp(2,m_purgeTime);
  }

}

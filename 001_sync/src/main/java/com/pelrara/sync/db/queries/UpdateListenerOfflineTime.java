/*
 * Sets OFFLINE_TIME on one push row, selected by TS_ACCOUNT_ID and TS_DEVICE_ID, only if the row's
 * SEQ matches the caller's expected value, and moves SEQ to a new value in the same write. The
 * static methods wrap their arguments in an instance and call the inherited executeStatement.
 * getSqlString and setParameters provide the SQL and its five bound longs. The
 * enterprise-migration methods swap the thread's default statement executor in around that call
 * and reset it in finally.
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

public final class UpdateListenerOfflineTime extends AbstractUpdateStatement
{
  /**
   * Compare-and-set on SEQ: with seq 20 and setSeq 21, a row still at 20 gets the new offline time
   * and SEQ 21; a row at any other SEQ is not touched.
   */
  private static final String s_SQL = "UPDATE push SET OFFLINE_TIME=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET OFFLINE_TIME=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");

  private final long m_offlineTime;

  /**
   * SEQ value to store, bound at index 2.
   */
  private final long m_setSeq;

  private final long m_tsAccountId;

  private final long m_tsDeviceId;

  /**
   * SEQ value the row must hold, bound at index 5.
   */
  private final long m_seq;

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Runs the update once through the thread's current default executor and returns
   * executeStatement's result.
   */
  public static int execute(long offlineTime, long setSeq, long tsAccountId, long tsDeviceId, long seq)
    throws PersistenceException
  {
    UpdateListenerOfflineTime q =
      new UpdateListenerOfflineTime( offlineTime, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( false, true );
  }

  public static int executeEnterpriseMigration(long offlineTime, long setSeq, long tsAccountId, long tsDeviceId,
    long seq)
    throws PersistenceException
  {
    // The thread default is reset in finally, so an exception from executeStatement cannot leave
    // the migration executor installed for later work on this thread.
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerOfflineTime q =
      new UpdateListenerOfflineTime( offlineTime, setSeq, tsAccountId, tsDeviceId, seq );
    int ret = -1;
    try
    {
      ret = q.executeStatement( false, true );
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * Passes the caller's ISQLExceptionFilter to executeStatement; otherwise identical to the plain
   * execute.
   */
  public static int execute(long offlineTime, long setSeq, long tsAccountId, long tsDeviceId, long seq,
    ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateListenerOfflineTime q =
      new UpdateListenerOfflineTime( offlineTime, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( filter, false, true );
  }

  public static int executeEnterpriseMigration(long offlineTime, long setSeq, long tsAccountId, long tsDeviceId,
    long seq, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerOfflineTime q =
      new UpdateListenerOfflineTime( offlineTime, setSeq, tsAccountId, tsDeviceId, seq );
    int ret = -1;
    try
    {
      ret = q.executeStatement( filter, false, true );
    }
    finally
    {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  public UpdateListenerOfflineTime(long offlineTime, long setSeq, long tsAccountId, long tsDeviceId, long seq)
  {
    m_offlineTime = offlineTime;

    m_setSeq = setSeq;

    m_tsAccountId = tsAccountId;

    m_tsDeviceId = tsDeviceId;

    m_seq = seq;
  }

  /**
   * All five values are longs; their indexes follow s_SQL, with the new SEQ at 2 and the expected
   * SEQ at 5.
   */
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    statement.setLong( 1, m_offlineTime );

    statement.setLong( 2, m_setSeq );

    statement.setLong( 3, m_tsAccountId );

    statement.setLong( 4, m_tsDeviceId );

    statement.setLong( 5, m_seq );
  }
}

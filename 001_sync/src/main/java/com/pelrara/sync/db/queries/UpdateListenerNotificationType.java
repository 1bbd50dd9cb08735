/*
 * Changes the NOTIFICATION_TYPE of one push row, keyed by account and device, as a compare-and-set
 * on its SEQ column. Static entry points create an instance holding the five values and run it
 * through the inherited executeStatement. setParameters binds those values against the SQL
 * returned by getSqlString. The migration variants make an EnterpriseMigrationStatementExecutor
 * the thread's default executor only while their single statement runs.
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

public final class UpdateListenerNotificationType extends AbstractUpdateStatement
{
  /**
   * The WHERE clause matches only while SEQ equals seq, and the same statement replaces SEQ with
   * setSeq. With seq 3 and setSeq 4, a concurrent writer that already moved the row to 4 makes
   * this update match nothing.
   */
  private static final String s_SQL = "UPDATE push SET NOTIFICATION_TYPE=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET NOTIFICATION_TYPE=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");

  private final short m_notificationType;

  /**
   * New SEQ written alongside the notification type.
   */
  private final long m_setSeq;

  private final long m_tsAccountId;

  private final long m_tsDeviceId;

  /**
   * SEQ value expected in the row; the guard for the WHERE clause.
   */
  private final long m_seq;

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Single run on the thread's current default executor; returns the executeStatement result.
   */
  public static int execute(short notificationType, long setSeq, long tsAccountId, long tsDeviceId, long seq)
    throws PersistenceException
  {
    UpdateListenerNotificationType q =
      new UpdateListenerNotificationType( notificationType, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( false, true );
  }

  public static int executeEnterpriseMigration(short notificationType, long setSeq, long tsAccountId,
    long tsDeviceId, long seq)
    throws PersistenceException
  {
    // Installs the migration executor before running; the finally reset keeps a thrown
    // PersistenceException from leaving it as the thread default.
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerNotificationType q =
      new UpdateListenerNotificationType( notificationType, setSeq, tsAccountId, tsDeviceId, seq );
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
   * Hands the caller's ISQLExceptionFilter to executeStatement; otherwise the same as the plain
   * execute.
   */
  public static int execute(short notificationType, long setSeq, long tsAccountId, long tsDeviceId, long seq,
    ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateListenerNotificationType q =
      new UpdateListenerNotificationType( notificationType, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( filter, false, true );
  }

  public static int executeEnterpriseMigration(short notificationType, long setSeq, long tsAccountId,
    long tsDeviceId, long seq, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerNotificationType q =
      new UpdateListenerNotificationType( notificationType, setSeq, tsAccountId, tsDeviceId, seq );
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

  public UpdateListenerNotificationType(short notificationType, long setSeq, long tsAccountId, long tsDeviceId,
    long seq)
  {
    m_notificationType = notificationType;

    m_setSeq = setSeq;

    m_tsAccountId = tsAccountId;

    m_tsDeviceId = tsDeviceId;

    m_seq = seq;
  }

  /**
   * Index 1 is the notification type and 2 the new SEQ for SET; 3 to 5 are account, device and
   * expected SEQ for WHERE.
   */
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    statement.setShort( 1, m_notificationType );

    statement.setLong( 2, m_setSeq );

    statement.setLong( 3, m_tsAccountId );

    statement.setLong( 4, m_tsDeviceId );

    statement.setLong( 5, m_seq );
  }
}

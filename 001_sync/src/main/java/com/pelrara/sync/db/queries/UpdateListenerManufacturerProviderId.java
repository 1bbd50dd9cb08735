/*
 * Writes a new MANUFACTURER_PROVIDER_ID into one push row, found by TS_ACCOUNT_ID and
 * TS_DEVICE_ID, but only while the row's SEQ still equals the expected value. Each static entry
 * point builds a fresh instance from its arguments and runs it through the inherited
 * executeStatement. getSqlString and setParameters supply the SQL text and bind the five stored
 * values. The enterprise-migration entry points install an EnterpriseMigrationStatementExecutor as
 * the calling thread's default executor for just that call.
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

public final class UpdateListenerManufacturerProviderId extends AbstractUpdateStatement
{
  /**
   * SEQ appears twice: SET writes setSeq while WHERE requires the current SEQ to equal seq, which
   * makes the write a compare-and-set. With seq 7 and setSeq 8, a row at SEQ 7 moves to 8; a
   * second call still passing seq 7 then matches no row.
   */
  private static final String s_SQL = "UPDATE push SET MANUFACTURER_PROVIDER_ID=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET MANUFACTURER_PROVIDER_ID=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");

  private final short m_manufacturerProviderId;

  /**
   * Replacement SEQ value, bound as parameter 2 in the SET clause.
   */
  private final long m_setSeq;

  private final long m_tsAccountId;

  private final long m_tsDeviceId;

  /**
   * SEQ the row must currently hold, bound as parameter 5 in the WHERE clause.
   */
  private final long m_seq;

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Runs the update with the thread's current default statement executor and returns whatever
   * executeStatement reports.
   */
  public static int execute(short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId,
    long seq)
    throws PersistenceException
  {
    UpdateListenerManufacturerProviderId q =
      new UpdateListenerManufacturerProviderId( manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( false, true );
  }

  public static int executeEnterpriseMigration(short manufacturerProviderId, long setSeq, long tsAccountId,
    long tsDeviceId, long seq)
    throws PersistenceException
  {
    // The finally block resets the thread default even when executeStatement throws
    // PersistenceException, so later statements on this thread do not keep going through the
    // migration executor.
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerManufacturerProviderId q =
      new UpdateListenerManufacturerProviderId( manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq );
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
   * Same as the plain execute, but passes the caller's ISQLExceptionFilter on to executeStatement.
   */
  public static int execute(short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId,
    long seq, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateListenerManufacturerProviderId q =
      new UpdateListenerManufacturerProviderId( manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( filter, false, true );
  }

  public static int executeEnterpriseMigration(short manufacturerProviderId, long setSeq, long tsAccountId,
    long tsDeviceId, long seq, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerManufacturerProviderId q =
      new UpdateListenerManufacturerProviderId( manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq );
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

  public UpdateListenerManufacturerProviderId(short manufacturerProviderId, long setSeq, long tsAccountId,
    long tsDeviceId, long seq)
  {
    m_manufacturerProviderId = manufacturerProviderId;

    m_setSeq = setSeq;

    m_tsAccountId = tsAccountId;

    m_tsDeviceId = tsDeviceId;

    m_seq = seq;
  }

  /**
   * Binding order must follow the placeholders in s_SQL: the new provider id and new SEQ fill SET,
   * then account, device and expected SEQ fill WHERE.
   */
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    statement.setShort( 1, m_manufacturerProviderId );

    statement.setLong( 2, m_setSeq );

    statement.setLong( 3, m_tsAccountId );

    statement.setLong( 4, m_tsDeviceId );

    statement.setLong( 5, m_seq );
  }
}

/*
 * Updates PROTOCOL_VERSION on one push row, found by account and device id, guarded by the row's
 * current SEQ and advancing SEQ in the same statement. Each static method builds an instance from
 * its arguments and runs it with the inherited executeStatement. getSqlString and setParameters
 * supply the SQL and bind its values. The migration methods put an
 * EnterpriseMigrationStatementExecutor in place as the thread's default executor just for that
 * call, restoring the default in a finally block.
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

public final class UpdateListenerProtocolVersion extends AbstractUpdateStatement
{
  /**
   * SET replaces SEQ with setSeq while WHERE demands SEQ equal seq. With seq 5 and setSeq 6, the
   * update applies only to a row still at 5 and leaves it at 6.
   */
  private static final String s_SQL = "UPDATE push SET PROTOCOL_VERSION=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET PROTOCOL_VERSION=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");

  private final short m_protocolVersion;

  /**
   * New SEQ, bound as parameter 2.
   */
  private final long m_setSeq;

  private final long m_tsAccountId;

  private final long m_tsDeviceId;

  /**
   * Expected existing SEQ, bound as parameter 5.
   */
  private final long m_seq;

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Executes on the thread's current default executor and returns the result of executeStatement.
   */
  public static int execute(short protocolVersion, long setSeq, long tsAccountId, long tsDeviceId, long seq)
    throws PersistenceException
  {
    UpdateListenerProtocolVersion q =
      new UpdateListenerProtocolVersion( protocolVersion, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( false, true );
  }

  public static int executeEnterpriseMigration(short protocolVersion, long setSeq, long tsAccountId,
    long tsDeviceId, long seq)
    throws PersistenceException
  {
    // Reset in finally runs whether executeStatement returns or throws, so the migration executor
    // stays scoped to this single call.
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerProtocolVersion q =
      new UpdateListenerProtocolVersion( protocolVersion, setSeq, tsAccountId, tsDeviceId, seq );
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
   * The caller's ISQLExceptionFilter goes to executeStatement; otherwise the same as the plain
   * execute.
   */
  public static int execute(short protocolVersion, long setSeq, long tsAccountId, long tsDeviceId, long seq,
    ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateListenerProtocolVersion q =
      new UpdateListenerProtocolVersion( protocolVersion, setSeq, tsAccountId, tsDeviceId, seq );
    return q.executeStatement( filter, false, true );
  }

  public static int executeEnterpriseMigration(short protocolVersion, long setSeq, long tsAccountId,
    long tsDeviceId, long seq, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerProtocolVersion q =
      new UpdateListenerProtocolVersion( protocolVersion, setSeq, tsAccountId, tsDeviceId, seq );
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

  public UpdateListenerProtocolVersion(short protocolVersion, long setSeq, long tsAccountId, long tsDeviceId,
    long seq)
  {
    m_protocolVersion = protocolVersion;

    m_setSeq = setSeq;

    m_tsAccountId = tsAccountId;

    m_tsDeviceId = tsDeviceId;

    m_seq = seq;
  }

  /**
   * The version is bound as a short at index 1; the order of the four long bindings must match the
   * placeholder order in s_SQL.
   */
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    statement.setShort( 1, m_protocolVersion );

    statement.setLong( 2, m_setSeq );

    statement.setLong( 3, m_tsAccountId );

    statement.setLong( 4, m_tsDeviceId );

    statement.setLong( 5, m_seq );
  }
}

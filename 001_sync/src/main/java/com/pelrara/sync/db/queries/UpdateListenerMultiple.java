/*
 * Overwrites eleven columns of one push row in a single UPDATE, matching the row by TS_ACCOUNT_ID
 * and TS_DEVICE_ID and only while its SEQ still equals the expected value. The static execute and
 * executeEnterpriseMigration overloads construct an instance from fourteen arguments and run it
 * through the inherited executeStatement. The getSqlString and setParameters overrides supply the
 * SQL and bind the fields in placeholder order. The migration overloads install an
 * EnterpriseMigrationStatementExecutor as the thread's default executor only around that call, and
 * reset it afterwards.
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

public final class UpdateListenerMultiple extends AbstractUpdateStatement
{
  /**
   * Every listed column is overwritten, so callers must pass current values for the columns they
   * do not mean to change. SEQ is both the guard and a target: with seq 12 and setSeq 13, a row at
   * SEQ 12 is rewritten and left at 13, while a row already moved past 12 is left untouched.
   */
  private static final String s_SQL = "UPDATE push SET SMS_ADDRESS=?,NOTIFICATION_TYPE=?,CHANGE_FLAGS=?,OFFLINE_TIME=?,LAST_OPTIMAL_INTERVAL=?,SEQ=?,APPSTOSYNC=?,MANUFACTURER_PROVIDER_ID=?,MANUFACTURER_ADDRESS=?,CLIENT_UUID=?,PROTOCOL_VERSION=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET SMS_ADDRESS=?,NOTIFICATION_TYPE=?,CHANGE_FLAGS=?,OFFLINE_TIME=?,LAST_OPTIMAL_INTERVAL=?,SEQ=?,APPSTOSYNC=?,MANUFACTURER_PROVIDER_ID=?,MANUFACTURER_ADDRESS=?,CLIENT_UUID=?,PROTOCOL_VERSION=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");

  private final String m_smsAddress;

  private final short m_notificationType;

  /**
   * Stores the caller's array itself, not a copy, so changes the caller makes to it before
   * setParameters runs show up in the bound CHANGE_FLAGS value.
   */
  private final byte[] m_changeFlags;

  private final long m_offlineTime;

  private final long m_lastOptimalInterval;

  /**
   * Replacement SEQ, bound at index 6 among the SET columns.
   */
  private final long m_setSeq;

  private final String m_appsToSync;

  private final short m_manufacturerProviderId;

  private final String m_manufacturerAddress;

  private final String m_clientUUID;

  private final short m_protocolVersion;

  private final long m_tsAccountId;

  private final long m_tsDeviceId;

  /**
   * Expected current SEQ, bound last at index 14; together with the account and device ids it
   * forms the WHERE clause.
   */
  private final long m_seq;

  public String getSqlString()
  {
    return s_SQL;
  }

  /**
   * Builds the fourteen-value update and runs it once with the thread's current default executor,
   * returning the result of executeStatement.
   */
  public static int execute(String smsAddress, short notificationType, byte[] changeFlags, long offlineTime,
    long lastOptimalInterval, long setSeq, String appsToSync, short manufacturerProviderId,
    String manufacturerAddress, String clientUUID, short protocolVersion, long tsAccountId, long tsDeviceId,
    long seq)
    throws PersistenceException
  {
    UpdateListenerMultiple q =
      new UpdateListenerMultiple( smsAddress, notificationType, changeFlags, offlineTime, lastOptimalInterval,
        setSeq, appsToSync, manufacturerProviderId, manufacturerAddress, clientUUID, protocolVersion, tsAccountId,
        tsDeviceId, seq );
    return q.executeStatement( false, true );
  }

  public static int executeEnterpriseMigration(String smsAddress, short notificationType, byte[] changeFlags,
    long offlineTime, long lastOptimalInterval, long setSeq, String appsToSync, short manufacturerProviderId,
    String manufacturerAddress, String clientUUID, short protocolVersion, long tsAccountId, long tsDeviceId,
    long seq)
    throws PersistenceException
  {
    // The executor swap happens before the statement runs. The finally block restores the thread
    // default whether executeStatement returns or throws PersistenceException, so the migration
    // executor never outlives this call on the thread.
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerMultiple q =
      new UpdateListenerMultiple( smsAddress, notificationType, changeFlags, offlineTime, lastOptimalInterval,
        setSeq, appsToSync, manufacturerProviderId, manufacturerAddress, clientUUID, protocolVersion, tsAccountId,
        tsDeviceId, seq );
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
   * Same as the plain execute, but the caller's ISQLExceptionFilter is passed through to
   * executeStatement.
   */
  public static int execute(String smsAddress, short notificationType, byte[] changeFlags, long offlineTime,
    long lastOptimalInterval, long setSeq, String appsToSync, short manufacturerProviderId,
    String manufacturerAddress, String clientUUID, short protocolVersion, long tsAccountId, long tsDeviceId,
    long seq, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateListenerMultiple q =
      new UpdateListenerMultiple( smsAddress, notificationType, changeFlags, offlineTime, lastOptimalInterval,
        setSeq, appsToSync, manufacturerProviderId, manufacturerAddress, clientUUID, protocolVersion, tsAccountId,
        tsDeviceId, seq );
    return q.executeStatement( filter, false, true );
  }

  /**
   * Combines the migration executor swap with the caller's filter; the reset in finally runs on
   * both success and failure.
   */
  public static int executeEnterpriseMigration(String smsAddress, short notificationType, byte[] changeFlags,
    long offlineTime, long lastOptimalInterval, long setSeq, String appsToSync, short manufacturerProviderId,
    String manufacturerAddress, String clientUUID, short protocolVersion, long tsAccountId, long tsDeviceId,
    long seq, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
    UpdateListenerMultiple q =
      new UpdateListenerMultiple( smsAddress, notificationType, changeFlags, offlineTime, lastOptimalInterval,
        setSeq, appsToSync, manufacturerProviderId, manufacturerAddress, clientUUID, protocolVersion, tsAccountId,
        tsDeviceId, seq );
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

  /**
   * Assigns each argument to its field without checks; nulls and out-of-range values reach the
   * JDBC setters unchanged.
   */
  public UpdateListenerMultiple(String smsAddress, short notificationType, byte[] changeFlags,
    long offlineTime, long lastOptimalInterval, long setSeq, String appsToSync, short manufacturerProviderId,
    String manufacturerAddress, String clientUUID, short protocolVersion, long tsAccountId, long tsDeviceId,
    long seq)
  {
    m_smsAddress = smsAddress;

    m_notificationType = notificationType;

    m_changeFlags = changeFlags;

    m_offlineTime = offlineTime;

    m_lastOptimalInterval = lastOptimalInterval;

    m_setSeq = setSeq;

    m_appsToSync = appsToSync;

    m_manufacturerProviderId = manufacturerProviderId;

    m_manufacturerAddress = manufacturerAddress;

    m_clientUUID = clientUUID;

    m_protocolVersion = protocolVersion;

    m_tsAccountId = tsAccountId;

    m_tsDeviceId = tsDeviceId;

    m_seq = seq;
  }

  /**
   * Indexes 1 to 11 follow the SET column order and 12 to 14 follow the WHERE clause. m_setSeq at
   * 6 and m_seq at 14 both map to SEQ but play different roles; swapping them would make the guard
   * compare against the new value instead of the old one.
   */
  protected void setParameters(PreparedStatement statement)
    throws SQLException
  {
    statement.setString( 1, m_smsAddress );

    statement.setShort( 2, m_notificationType );

    statement.setBytes( 3, m_changeFlags );

    statement.setLong( 4, m_offlineTime );

    statement.setLong( 5, m_lastOptimalInterval );

    statement.setLong( 6, m_setSeq );

    statement.setString( 7, m_appsToSync );

    statement.setShort( 8, m_manufacturerProviderId );

    statement.setString( 9, m_manufacturerAddress );

    statement.setString( 10, m_clientUUID );

    statement.setShort( 11, m_protocolVersion );

    statement.setLong( 12, m_tsAccountId );

    statement.setLong( 13, m_tsDeviceId );

    statement.setLong( 14, m_seq );
  }
}

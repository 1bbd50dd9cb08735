/*
 * Writes a new LASTSYNCTIME, given as a long, to the device row that matches a device id and user
 * name, and refreshes MOD_TIME from the database clock in the same UPDATE. Static execute methods
 * build an instance and hand it to the inherited executeStatement, which takes the SQL from
 * getSqlString and binds values through setParameters. The executeEnterpriseMigration overloads
 * wrap that call: they set an EnterpriseMigrationStatementExecutor as the thread default and reset
 * it in a finally block. The filter overloads pass their ISQLExceptionFilter through.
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

public final class UpdateDeviceWithSyncTime
extends AbstractUpdateStatement
{
  /**
   * current timestamp minus current timezone gives DB2's time in UTC.
   */
  private static final String s_SQLDB2 = "UPDATE device SET LASTSYNCTIME=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

  /**
   * GETUTCDATE() yields SQL Server's current UTC time.
   */
  private static final String s_SQLServer = "UPDATE device SET LASTSYNCTIME=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_SQLCloudscape = "UPDATE device SET LASTSYNCTIME=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

  /**
   * UTC_TIMESTAMP(6) keeps microseconds, in UTC.
   */
  private static final String s_MySQL = "UPDATE device SET LASTSYNCTIME=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET lastSyncTime=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

  /**
   * SQL Server, MySQL and Cloudscape are tested in turn; any other dialect gets the DB2 text.
   */
  public String getSqlString()
  {
    if (isSQLServer())
    {
      return s_SQLServer;
    }
    if (isMySQL())
    {
      return s_MySQL;
    }

    if (isCloudscape())
    {
      return s_SQLCloudscape;
    }
    return s_SQLDB2;
  }

  public static int execute(long sync_time, String device_id, String username)
    throws PersistenceException
  {
    UpdateDeviceWithSyncTime statement = new UpdateDeviceWithSyncTime(sync_time, device_id, username);
    return statement.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration(long sync_time, String device_id, String username)
    throws PersistenceException
  {
 	  // Reset in the finally below, so an exception from executeStatement cannot leave the
 	  // migration executor as this thread's default.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithSyncTime statement = new UpdateDeviceWithSyncTime(sync_time, device_id, username);
 	  int ret;
 	  try
 	  {
 	    ret = statement.executeStatement(false, true);
 	  }
 	  finally
 	  {
 	    StatementExecuter.resetThreadDefaultStatementExecuter();
 	  }
 	  return ret;
  }

  public static int execute(long sync_time, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateDeviceWithSyncTime statement = new UpdateDeviceWithSyncTime(sync_time, device_id, username);
    return statement.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(long sync_time, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
  {
 	  // Same wrapping as the three-argument form, with the filter forwarded.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithSyncTime statement = new UpdateDeviceWithSyncTime(sync_time, device_id, username);
 	  int ret;
 	  try
 	  {
 	    ret = statement.executeStatement(filter, false, true);
 	  }
 	  finally
 	  {
 	    StatementExecuter.resetThreadDefaultStatementExecuter();
 	  }
 	  return ret;
  }

  private final long m_sync_time;
  private final String m_device_id;
  private final String m_username;

  public UpdateDeviceWithSyncTime(long sync_time, String device_id, String username)
  {
    m_sync_time = sync_time;
    m_device_id = device_id;
    m_username = username;
  }

  protected void setParameters (PreparedStatement statement)
    throws SQLException
  {
    // The sync time is bound with setLong, so LASTSYNCTIME receives the caller's long as is.
    // MOD_TIME comes from the database, not from a parameter.
    statement.setLong   (1, m_sync_time);
    statement.setString (2, m_device_id);
    statement.setString (3, m_username);
  }
}

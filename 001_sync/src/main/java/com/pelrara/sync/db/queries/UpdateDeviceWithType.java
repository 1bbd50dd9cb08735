/*
 * Changes the DEVICE_TYPE of the device row that matches a device id and user name, and updates
 * MOD_TIME in the same statement. Callers use the static execute methods, and each builds an
 * instance and runs it through the inherited executeStatement. That call gets the SQL from
 * getSqlString and binds the three values through setParameters. The executeEnterpriseMigration
 * forms set an EnterpriseMigrationStatementExecutor as this thread's default for that one call
 * only. The overloads with an ISQLExceptionFilter hand it to executeStatement unchanged.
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

public final class UpdateDeviceWithType
extends AbstractUpdateStatement
{
  /**
   * Subtracting current timezone converts the DB2 server's local timestamp to UTC, in line with
   * the UTC values the SQL Server and MySQL texts write.
   */
  private static final String s_SQLDB2 = "UPDATE device SET DEVICE_TYPE=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_SQLServer = "UPDATE device SET DEVICE_TYPE=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

  /**
   * Unlike the other three texts, this one applies no UTC conversion to MOD_TIME.
   */
  private static final String s_SQLCloudscape = "UPDATE device SET DEVICE_TYPE=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_MySQL = "UPDATE device SET DEVICE_TYPE=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET device_type=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

  
  /**
   * Returns the SQL Server, MySQL or Cloudscape text when that dialect is detected, tested in that
   * order, and the DB2 text otherwise.
   */
  @Override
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

  public static int execute(String device_type, String device_id, String username)
    throws PersistenceException
  {
    UpdateDeviceWithType statement = new UpdateDeviceWithType(device_type, device_id, username);
    return statement.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration(String device_type, String device_id, String username)
    throws PersistenceException
  {
 	  // The executor is swapped in before the statement is built and restored in finally, so the
 	  // thread default is reset even when executeStatement throws.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithType statement = new UpdateDeviceWithType(device_type, device_id, username);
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

  public static int execute(String device_type, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateDeviceWithType statement = new UpdateDeviceWithType(device_type, device_id, username);
    return statement.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(String device_type, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
  {
 	  // Same pattern as above, with the filter forwarded.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithType statement = new UpdateDeviceWithType(device_type, device_id, username);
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

  private final String m_device_type;
  private final String m_device_id;
  private final String m_username;

  public UpdateDeviceWithType(String device_type, String device_id, String username)
  {
    m_device_type = device_type;
    m_device_id = device_id;
    m_username = username;
  }

  /**
   * Parameter 1 feeds SET DEVICE_TYPE; 2 and 3 are DEVICEID and USERNAME in the WHERE clause, in
   * that order.
   */
  @Override
protected void setParameters (PreparedStatement statement)
    throws SQLException
  {
    statement.setString (1, m_device_type);
    statement.setString (2, m_device_id);
    statement.setString (3, m_username);
  }
}

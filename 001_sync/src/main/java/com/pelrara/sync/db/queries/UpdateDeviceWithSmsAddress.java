/*
 * Sets the SMS address of the device row that matches a device id and user name, and stamps
 * MOD_TIME in the same UPDATE. Each static execute method builds an instance and calls the
 * inherited executeStatement, which takes the dialect's text from getSqlString and binds values
 * through setParameters. The executeEnterpriseMigration variants run the same update with an
 * EnterpriseMigrationStatementExecutor set as this thread's default. The filter overloads pass
 * their ISQLExceptionFilter through unchanged.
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

public final class UpdateDeviceWithSmsAddress
extends AbstractUpdateStatement
{
  /**
   * Subtracting current timezone from current timestamp turns the DB2 server's local time into UTC
   * for MOD_TIME.
   */
  private static final String s_SQLDB2 = "UPDATE device SET SMSADDRESS=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_SQLServer = "UPDATE device SET SMSADDRESS=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

  /**
   * Cloudscape stores the plain current timestamp, with no timezone shift.
   */
  private static final String s_SQLCloudscape = "UPDATE device SET SMSADDRESS=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_MySQL = "UPDATE device SET SMSADDRESS=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET smsAddress=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

  /**
   * Checks SQL Server, then MySQL, then Cloudscape; any other dialect gets the DB2 text.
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

  public static int execute(String sms_address, String device_id, String user_name)
    throws PersistenceException
  {
    UpdateDeviceWithSmsAddress q = new UpdateDeviceWithSmsAddress(sms_address, device_id, user_name);
    return q.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration(String sms_address, String device_id, String user_name)
    throws PersistenceException
  {
 	  // The executor is installed before the statement is built and run. The finally block resets
 	  // it even if executeStatement throws, so this thread does not keep the migration executor
 	  // for later statements.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithSmsAddress q = new UpdateDeviceWithSmsAddress(sms_address, device_id, user_name);
 	  int ret;
 	  try
 	  {
 	    ret = q.executeStatement(false, true);
 	  }
 	  finally
 	  {
 	    StatementExecuter.resetThreadDefaultStatementExecuter();
 	  }
 	  return ret;
  }

  public static int execute(String sms_address, String device_id, String user_name, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateDeviceWithSmsAddress q = new UpdateDeviceWithSmsAddress(sms_address, device_id, user_name);
    return q.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(String sms_address, String device_id, String user_name, ISQLExceptionFilter filter)
    throws PersistenceException
  {
 	  // Same steps as the three-argument migration call, with the filter forwarded to
 	  // executeStatement.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithSmsAddress q = new UpdateDeviceWithSmsAddress(sms_address, device_id, user_name);
 	  int ret;
 	  try
 	  {
 	    ret = q.executeStatement(filter, false, true);
 	  }
 	  finally
 	  {
 	    StatementExecuter.resetThreadDefaultStatementExecuter();
 	  }
 	  return ret;
  }

  private final String m_smsAddress;
  private final String m_device_id;
  private final String m_user_name;

  public UpdateDeviceWithSmsAddress(String sms_address, String device_id, String user_name)
  {
    this.m_smsAddress = sms_address;
    this.m_device_id = device_id;
    this.m_user_name = user_name;
  }

  /**
   * Indexes follow the placeholders: 1 is the new address in SET, 2 the device id and 3 the user
   * name in WHERE. Swapping 2 and 3 would match the wrong row or none.
   */
  protected void setParameters (PreparedStatement statement)
    throws SQLException
  {
    statement.setString(1, m_smsAddress);
    statement.setString(2, m_device_id);
    statement.setString(3, m_user_name);
  }
}

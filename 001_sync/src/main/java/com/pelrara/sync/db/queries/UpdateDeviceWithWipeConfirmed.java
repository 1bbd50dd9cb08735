/*
 * Stores a wipeConfirmed value, given as a long, on the device row that matches a device id and
 * user name, and stamps MOD_TIME in the same UPDATE. Each static execute method creates an
 * instance and calls the inherited executeStatement, which gets the dialect's SQL from
 * getSqlString and binds values through setParameters. The executeEnterpriseMigration methods make
 * an EnterpriseMigrationStatementExecutor this thread's default around that call and reset it in a
 * finally block. The overloads with an ISQLExceptionFilter forward it as is.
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

public final class UpdateDeviceWithWipeConfirmed
extends AbstractUpdateStatement
{
  /**
   * current timestamp minus current timezone turns the DB2 server's local time into UTC for
   * MOD_TIME.
   */
  private static final String s_SQLDB2 = "UPDATE device SET WIPECONFIRMED=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_SQLServer = "UPDATE device SET WIPECONFIRMED=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

  /**
   * This Cloudscape text writes the local current timestamp, without the UTC shift the other texts
   * apply.
   */
  private static final String s_SQLCloudscape = "UPDATE device SET WIPECONFIRMED=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_MySQL = "UPDATE device SET WIPECONFIRMED=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET wipeConfirmed=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");
  
  /**
   * Tests SQL Server, MySQL and Cloudscape in that order; an unmatched dialect falls through to
   * the DB2 text.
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

  public static int execute(long wipeConfirmed, String device_id, String username)
    throws PersistenceException
  {
    UpdateDeviceWithWipeConfirmed statement = new UpdateDeviceWithWipeConfirmed(wipeConfirmed, device_id, username);
    return statement.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration(long wipeConfirmed, String device_id, String username)
    throws PersistenceException
  {
 	  // Because the reset sits in finally, a failing executeStatement still clears the migration
 	  // executor from this thread.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithWipeConfirmed statement = new UpdateDeviceWithWipeConfirmed(wipeConfirmed, device_id, username);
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

  
  public static int execute(long wipeConfirmed, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateDeviceWithWipeConfirmed statement = new UpdateDeviceWithWipeConfirmed(wipeConfirmed, device_id, username);
    return statement.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(long wipeConfirmed, String device_id, String username, ISQLExceptionFilter filter)
    throws PersistenceException
  {
 	  // Same wrapping as the three-argument form, with the filter forwarded.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithWipeConfirmed statement = new UpdateDeviceWithWipeConfirmed(wipeConfirmed, device_id, username);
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

  private final long m_wipeConfirmed;
  private final String m_device_id;
  private final String m_username;

  public UpdateDeviceWithWipeConfirmed(long wipeConfirmed, String device_id, String username)
  {
    m_wipeConfirmed = wipeConfirmed;
    m_device_id = device_id;
    m_username = username;
  }

  protected void setParameters (PreparedStatement statement)
    throws SQLException
  {
    // WIPECONFIRMED is bound with setLong, so the caller's value is written as is. Indexes 2 and 3
    // must stay device id then user name to match the WHERE clause.
    statement.setLong   (1, m_wipeConfirmed);
    statement.setString (2, m_device_id);
    statement.setString (3, m_username);
  }

}

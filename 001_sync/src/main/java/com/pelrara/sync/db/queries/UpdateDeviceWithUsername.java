/*
 * Renames the user on every device row that belongs to an account, and refreshes MOD_TIME in the
 * same UPDATE. Rows are chosen by ACCOUNT_ID alone, so one call can change many rows. The static
 * execute methods construct an instance and run it through the inherited executeStatement, which
 * gets the SQL from getSqlString and binds values through setParameters.
 * executeEnterpriseMigration does the same with an EnterpriseMigrationStatementExecutor as this
 * thread's temporary default, and the filter overloads forward their ISQLExceptionFilter.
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

public final class UpdateDeviceWithUsername
extends AbstractUpdateStatement
{
  /**
   * The WHERE clause has no DEVICEID, so an account with, say, three device rows gets the new
   * USERNAME on all three.
   */
  private static final String s_SQLDB2 = "UPDATE device SET USERNAME=?,MOD_TIME=current timestamp - current timezone WHERE ACCOUNT_ID=?";

  private static final String s_SQLServer = "UPDATE device SET USERNAME=?,MOD_TIME=GETUTCDATE() WHERE ACCOUNT_ID=?";

  private static final String s_SQLCloudscape = "UPDATE device SET USERNAME=?,MOD_TIME=current timestamp WHERE ACCOUNT_ID=?";

  private static final String s_MySQL = "UPDATE device SET USERNAME=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE ACCOUNT_ID=?";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET username=?,mod_time=@sysdateutc WHERE account_id=?");
  
  
  /**
   * Dialect choice: SQL Server, then MySQL, then Cloudscape, with DB2 as the default.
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

  public static int execute(String user_name, long account_id)
    throws PersistenceException
  {
    UpdateDeviceWithUsername statement = new UpdateDeviceWithUsername(user_name, account_id);
    return statement.executeStatement(false, true);
  }

  public static int executeEnterpriseMigration(String user_name, long account_id)
    throws PersistenceException
  {
 	  // Reset in finally, so the migration executor never outlives this call on the thread, even
 	  // on failure.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithUsername statement = new UpdateDeviceWithUsername(user_name, account_id);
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

  public static int execute(String user_name, long account_id, ISQLExceptionFilter filter)
    throws PersistenceException
  {
    UpdateDeviceWithUsername statement = new UpdateDeviceWithUsername(user_name, account_id);
    return statement.executeStatement(filter, false, true);
  }

  public static int executeEnterpriseMigration(String user_name, long account_id, ISQLExceptionFilter filter)
    throws PersistenceException
  {
 	  // Same as the two-argument migration call, with the filter passed to executeStatement.
 	  StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
 	  UpdateDeviceWithUsername statement = new UpdateDeviceWithUsername(user_name, account_id);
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

  private final String m_user_name;
  private final long m_account_id;

  public UpdateDeviceWithUsername(String user_name, long account_id)
  {
    m_user_name = user_name;
    m_account_id = account_id;
  }

  @Override
protected void setParameters (PreparedStatement statement)
    throws SQLException
  {
    // Only two placeholders here: the new user name, then the account id bound as a long.
    statement.setString (1, m_user_name);
    statement.setLong   (2, m_account_id);
  }
}

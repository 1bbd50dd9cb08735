package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class defines a prepared statement that will update the device provider of Device rows
 * matching the supplied device id and username.
 */
public final class UpdateDeviceWithProvider extends AbstractUpdateStatement {
 
  // PER DB String Constants
  private static final String s_SQLDB2 =
          "UPDATE device SET DEVICE_PROVIDER=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

  /**
   * GETUTCDATE() keeps MOD_TIME in UTC on SQL Server.
   */
  private static final String s_SQLServer =
          "UPDATE device SET DEVICE_PROVIDER=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

  /**
   * The Cloudscape form writes local time to MOD_TIME, unlike the UTC forms.
   */
  private static final String s_SQLCloudscape =
          "UPDATE device SET DEVICE_PROVIDER=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

  private static final String s_MySQL =
          "UPDATE device SET DEVICE_PROVIDER=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

   /**
    * Only the table name comes from this portable template; the executed SQL is chosen in
    * getSqlString.
    */
   private static final String tableName =
          SqlCalendarUtils.getTableNameFromSQL(
                  "UPDATE @tab(DEVICE)"
                          + "SET device_provider=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

   // Private Member Data
  private final String m_device_provider; 
  private final String m_device_id;
  private final String m_username;

  /**
   * Internal method for retrieving the SQL statement string. Not part of the public API.
   */
  @Override
  public String getSqlString() {
    // DB2 is the fallback for every database type not tested here.
    if (isSQLServer()) {
      return s_SQLServer;
    } else if (isMySQL()) {
      return s_MySQL;
    } else if (isCloudscape()) {
      return s_SQLCloudscape;
    }
    return s_SQLDB2;
  }

  /**
   * Executes the update statement for the supplied data
   */
  public static int execute(String device_provider, String device_id, String username)
          throws PersistenceException {
    UpdateDeviceWithProvider q = new UpdateDeviceWithProvider(device_provider, device_id, username);
    return q.executeStatement(false, true);
  }

  /**
   * Executes the update statement for the supplied data, using the EnterpriseMigrationStatementExecutor
   */
  public static int executeEnterpriseMigration(String device_provider, String device_id, 
          String username) 
    throws PersistenceException {
    // Makes the migration executor the thread default for this one update.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateDeviceWithProvider q = new UpdateDeviceWithProvider(device_provider, device_id, username);
    int ret;
    try {
      ret = q.executeStatement(false, true);
    } finally {
      // The finally reset guarantees the default executor returns even if the update fails.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * Executes the update statement for the supplied data, with an SQL exception filter
   */
  public static int execute(String device_provider, String device_id, String username, 
          ISQLExceptionFilter filter)
          throws PersistenceException {
    UpdateDeviceWithProvider q = new UpdateDeviceWithProvider(device_provider, device_id, username);
    return q.executeStatement(filter, false, true);
  }

  /**
   * Executes the update statement for the supplied data, with an SQL exception filter, using the
   * EnterpriseMigrationStatementExecutor
   */
  public static int executeEnterpriseMigration(String device_provider, String device_id, String username, ISQLExceptionFilter filter)
          throws PersistenceException {
    // Same executor swap as above, with the exception filter passed through to the update.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateDeviceWithProvider q = new UpdateDeviceWithProvider(device_provider, device_id, username);
    int ret;
    try {
      ret = q.executeStatement(filter, false, true);
    } finally {
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }

  /**
   * Constructor
   */
  public UpdateDeviceWithProvider(String device_provider, String device_id, String username) {
    m_device_provider = device_provider;
    m_device_id = device_id;
    m_username = username;
  }

  /**
   * Set the query parameters for this update.
   * 
   * @param statement the prepared statement for this query.
   * @throws SQLException when a database access error occurs.
   */
  @Override
  protected void setParameters(PreparedStatement statement)
          throws SQLException {
    // Provider is bound first, then device id and username, in the order of the WHERE clause.
    statement.setString(1, m_device_provider);
    statement.setString(2, m_device_id);
    statement.setString(3, m_username);
  }
}

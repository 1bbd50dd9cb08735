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
 * This class defines a prepared statement that will update the notification type
 * of Device rows matching the supplied device id and username.
 */
public final class UpdateDeviceWithNotificationType extends AbstractUpdateStatement {
	
	  // PER DB String Constants
	  private static final String s_SQLDB2 =
	    "UPDATE device SET NOTIFICATIONTYPE=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
	    
	   /**
	    * SQL Server variant; GETUTCDATE() keeps MOD_TIME in UTC, matching the DB2 form that
	    * subtracts the current timezone.
	    */
	   private static final String s_SQLServer =
	    "UPDATE device SET NOTIFICATIONTYPE=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
	  
	   /**
	    * This Cloudscape variant stamps plain current timestamp with no timezone adjustment, so
	    * MOD_TIME is local time here, unlike the other databases.
	    */
	   private static final String s_SQLCloudscape =
	    "UPDATE device SET NOTIFICATIONTYPE=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
	  
	   /**
	    * MySQL variant; UTC_TIMESTAMP(6) stores UTC with microsecond precision.
	    */
	   private static final String s_MySQL =
	    "UPDATE device SET NOTIFICATIONTYPE=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";

	  private static final String tableName =
	      SqlCalendarUtils.getTableNameFromSQL(
	          "UPDATE @tab(DEVICE)"
	          + "SET notificationType=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

	  // Private Member Data
	  private final String m_notificationType;
	  private final String m_device_id;
	  private final String m_username;

	  /**
	   * Internal method for retrieving the SQL statement string. Not part of the public API.
	   */
	  @Override
	  public String getSqlString() {
	    // SQL Server, MySQL and Cloudscape are checked explicitly; any other database gets the DB2
	    // text.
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
	  public static int execute(String notificationType, String device_id, String username) throws PersistenceException {
		  // Runs on whatever statement executor is the thread default at the time of the call.
		  UpdateDeviceWithNotificationType q = new UpdateDeviceWithNotificationType(notificationType, device_id, username);
	    return q.executeStatement(false, true);
	  }

	  /**
	   * Executes the update statement for the supplied data, using the EnterpriseMigrationStatementExecutor
	   */
	  public static int executeEnterpriseMigration(String notificationType, String device_id, String username) throws PersistenceException {
	    // Installs the migration executor as this thread's default so the statement built below
	    // runs through it.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    UpdateDeviceWithNotificationType q = new UpdateDeviceWithNotificationType(notificationType, device_id, username);
	    int ret; 
	    try {
	      ret = q.executeStatement(false, true);
	    } finally {        
	      // Reset in finally so a failed update never leaves the migration executor as the thread
	      // default for later statements.
	      StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return ret;
	  }
	    
	  /**
	   * Executes the update statement for the supplied data, with an
	   * SQL exception filter
	   */
	  public static int execute(String notificationType, String device_id, String username, ISQLExceptionFilter filter) 
	  	throws PersistenceException 
	  {
		  UpdateDeviceWithNotificationType q = new UpdateDeviceWithNotificationType(notificationType, device_id, username);
	    // The filter is handed on with the SQLException raised by the update; what it suppresses
	    // is decided by the filter.
	    return q.executeStatement(filter, false, true);
	  }

	  /**
	   * Executes the update statement for the supplied data, with an
	   * SQL exception filter, using the 
	   * EnterpriseMigrationStatementExecutor
	   */
	  public static int executeEnterpriseMigration(String notificationType, String device_id, String username, ISQLExceptionFilter filter) 
	  	throws PersistenceException 
	  {
	    // Same thread-default swap as the unfiltered migration variant, with the filter passed
	    // through.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    UpdateDeviceWithNotificationType q = new UpdateDeviceWithNotificationType(notificationType, device_id, username);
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
	  public UpdateDeviceWithNotificationType(String notificationType, String device_id, String username) {
	    m_notificationType = notificationType;
	    m_device_id = device_id;
	    m_username = username;
	  }

	  /**
	   * Set the query parameters for this update.
	   * 
	   * @param statement
	   *          the prepared statement for this query.
	   * @throws SQLException
	   *           when a database access error occurs.
	   */
	  @Override
	  protected void setParameters(PreparedStatement statement) throws SQLException {
	    // Bind order must match the placeholders: new notification type first, then DEVICEID, then
	    // USERNAME.
	    statement.setString(1, m_notificationType);
	    statement.setString(2, m_device_id);
	    statement.setString(3, m_username);
	  }
	}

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
 * This class defines a prepared statement that will update the organization id
 * of Device rows matching the supplied username and device id.
 */
public final class UpdateDeviceWithOrgID extends AbstractUpdateStatement {
	
  // PER DB String Constants
  private static final String s_SQLDB2 =
    "UPDATE device SET ORGID=?,MOD_TIME=current timestamp - current timezone WHERE USERNAME=? AND DEVICEID=?";
  
   /**
    * The WHERE clause here puts USERNAME before DEVICEID, the reverse of the sibling device
    * updates; the binds follow this order.
    */
   private static final String s_SQLServer =
    "UPDATE device SET ORGID=?,MOD_TIME=GETUTCDATE() WHERE USERNAME=? AND DEVICEID=?";

   /**
    * Cloudscape stamps local current timestamp, not UTC like the other variants.
    */
   private static final String s_SQLCloudscape =
    "UPDATE device SET ORGID=?,MOD_TIME=current timestamp WHERE USERNAME=? AND DEVICEID=?";

   private static final String s_MySQL =
    "UPDATE device SET ORGID=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE USERNAME=? AND DEVICEID=?";

  /**
   * Only the table name is derived from this portable form; getSqlString supplies the executed
   * text.
   */
  private static final String tableName =
      SqlCalendarUtils.getTableNameFromSQL(
          "UPDATE @tab(DEVICE)"
          + "SET orgid=?,mod_time=@sysdateutc WHERE username=? AND deviceid=?");

  // Private Member Data
  private final long m_orgid;
  private final String m_user_name;
  private final String m_deviceid;

  /**
   * Internal method for retrieving the SQL statement string. Not part of the public API.
   */
  @Override
  public String getSqlString() {
    // Any database not matched here falls through to the DB2 statement.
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
  public static int execute(long orgid, String user_name, String deviceid) throws PersistenceException {
	  UpdateDeviceWithOrgID q = new UpdateDeviceWithOrgID(orgid, user_name, deviceid);
    return q.executeStatement(false, true);
  }

  /**
   * Executes the update statement for the supplied data, using the EnterpriseMigrationStatementExecutor
   */
  public static int executeEnterpriseMigration(long orgid, String user_name, String deviceid) throws PersistenceException {
    // The migration executor is set as the thread default before the statement is created and run.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateDeviceWithOrgID q = new UpdateDeviceWithOrgID(orgid, user_name, deviceid);
    int ret; 
    try {
      ret = q.executeStatement(false, true);
    } finally {        
      // Always restored, even when the update throws, so the thread is not left on the migration
      // executor.
      StatementExecuter.resetThreadDefaultStatementExecuter();
    }
    return ret;
  }
    
  /**
   * Executes the update statement for the supplied data, with an
   * SQL exception filter
   */
  public static int execute(long orgid, String user_name, 
		  String deviceid, ISQLExceptionFilter filter) 
  	throws PersistenceException 
  {
    UpdateDeviceWithOrgID q = new UpdateDeviceWithOrgID(orgid, user_name, deviceid);
    return q.executeStatement(filter, false, true);
  }

  /**
   * Executes the update statement for the supplied data, with an
   * SQL exception filter, using the 
   * EnterpriseMigrationStatementExecutor
   */
  public static int executeEnterpriseMigration(long orgid, String user_name, String deviceid, ISQLExceptionFilter filter) 
  	throws PersistenceException 
  {
    // Filtered migration variant; the filter and the thread executor swap are independent.
    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    UpdateDeviceWithOrgID q = new UpdateDeviceWithOrgID(orgid, user_name, deviceid);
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
  public UpdateDeviceWithOrgID(long orgid, String user_name, String deviceid) {
	  m_orgid = orgid;
	  m_user_name = user_name;
	  m_deviceid = deviceid;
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
    // ORGID is bound as a long; parameter two is the username and three the device id, matching
    // this WHERE order.
    statement.setLong(1, m_orgid);
    statement.setString(2, m_user_name);
    statement.setString(3, m_deviceid);
  }
}

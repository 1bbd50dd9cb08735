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
 * This class defines a prepared statement that will update the security policy
 * level of Device rows matching the supplied device id and username.
 */
public final class UpdateDeviceWithSecPolicy extends AbstractUpdateStatement {
	
	  // PER DB String Constants
	  private static final String s_SQLDB2 =
	    "UPDATE device SET SECPOLICYLEVEL=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
	    
	  /**
	   * GETUTCDATE() gives UTC, matching the DB2 and MySQL variants.
	   */
	  private static final String s_SQLServer =
	    "UPDATE device SET SECPOLICYLEVEL=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
	  
	   /**
	    * Cloudscape writes local time, not UTC, into MOD_TIME.
	    */
	   private static final String s_SQLCloudscape =
	    "UPDATE device SET SECPOLICYLEVEL=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";

	   /**
	    * MySQL writes UTC with microsecond precision.
	    */
	   private static final String s_MySQL =
	    "UPDATE device SET SECPOLICYLEVEL=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
	  
	  /**
	   * Only the table name is derived from this template; it is not the executed SQL.
	   */
	  private static final String tableName =
          SqlCalendarUtils.getTableNameFromSQL(
              "UPDATE @tab(DEVICE)"
              + "SET secPolicyLevel=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");

	  // Private Member Data
	  private final String m_secPolicyLevel;
	  private final String m_device_id;
	  private final String m_username;

	  /**
	   * Internal method for retrieving the SQL statement string. Not part of the public API.
	   */
	  @Override
	  public String getSqlString() {
	    // Anything not SQL Server, MySQL or Cloudscape is treated as DB2.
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
	  public static int execute(String secPolicyLevel, String device_id, String username) throws PersistenceException {
		  UpdateDeviceWithSecPolicy q = new UpdateDeviceWithSecPolicy(secPolicyLevel, device_id, username);
	    return q.executeStatement(false, true);
	  }

	  /**
	   * Executes the update statement for the supplied data, using the EnterpriseMigrationStatementExecutor
	   */
	  public static int executeEnterpriseMigration(String secPolicyLevel, String device_id, String username) throws PersistenceException {
	    // Sets the migration executor as the thread default before the update is built and run.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    UpdateDeviceWithSecPolicy q = new UpdateDeviceWithSecPolicy(secPolicyLevel, device_id, username);
	    int ret; 
	    try {
	      ret = q.executeStatement(false, true);
	    } finally {        
	      // Cleared in finally so the migration executor never outlives this call on the thread.
	      StatementExecuter.resetThreadDefaultStatementExecuter();
	    }
	    return ret;
	  }
	    
	  /**
	   * Executes the update statement for the supplied data, with an
	   * SQL exception filter
	   */
	  public static int execute(String secPolicyLevel, String device_id, String username, ISQLExceptionFilter filter) 
	  	throws PersistenceException 
	  {
		  UpdateDeviceWithSecPolicy q = new UpdateDeviceWithSecPolicy(secPolicyLevel, device_id, username);
	    return q.executeStatement(filter, false, true);
	  }

	  /**
	   * Executes the update statement for the supplied data, with an
	   * SQL exception filter, using the 
	   * EnterpriseMigrationStatementExecutor
	   */
	  public static int executeEnterpriseMigration(String secPolicyLevel, String device_id, String username, ISQLExceptionFilter filter) 
	  	throws PersistenceException 
	  {
	    // Filtered migration variant; the filter and the executor swap apply together.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
	    UpdateDeviceWithSecPolicy q = new UpdateDeviceWithSecPolicy(secPolicyLevel, device_id, username);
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
	  public UpdateDeviceWithSecPolicy(String secPolicyLevel, String device_id, String username) {
	    m_secPolicyLevel = secPolicyLevel;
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
	    // The security policy level is bound as a String, then device id and username in WHERE
	    // order.
	    statement.setString(1, m_secPolicyLevel);
	    statement.setString(2, m_device_id);
	    statement.setString(3, m_username);
	  }
	}

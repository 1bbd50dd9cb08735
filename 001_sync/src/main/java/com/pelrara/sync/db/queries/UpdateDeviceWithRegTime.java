package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class defines a prepared statement that will update the registration time
 * of Device rows matching the supplied device id and username.
 */
public final class UpdateDeviceWithRegTime extends AbstractUpdateStatement {
	
	/**
	 * DB2 converts the local current timestamp to UTC by subtracting the current timezone.
	 */
	private static final String s_SQLDB2 =
		"UPDATE device SET REGISTRATION_TIME=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";

	/**
	 * SQL Server writes UTC directly with GETUTCDATE().
	 */
	private static final String s_SQLServer =
		"UPDATE device SET REGISTRATION_TIME=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";

	/**
	 * Cloudscape stores local time for MOD_TIME, with no timezone subtraction.
	 */
	private static final String s_SQLCloudscape =
		"UPDATE device SET REGISTRATION_TIME=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
	
	/**
	 * MySQL stores UTC with microsecond precision.
	 */
	private static final String s_MySQL =
		"UPDATE device SET REGISTRATION_TIME=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
	
	/**
	 * Used only to derive the table name; the executed statement text comes from getSqlString.
	 */
	private static final String tableName =
		SqlCalendarUtils.getTableNameFromSQL(
				"UPDATE @tab(DEVICE)"
				+ "SET registration_time=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");
	
	// Private Member Data
	private final Timestamp m_registration_time;
	private final String m_device_id;
	private final String m_user_name;
	
  /**
   * Internal method for retrieving the SQL statement string. Not part of the public API.
   */
  @Override
  public String getSqlString() {
    // Databases other than these three use the DB2 statement.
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
	public static int execute(Timestamp registration_time, 
      String device_id, String user_name) throws PersistenceException {
		UpdateDeviceWithRegTime q = new UpdateDeviceWithRegTime(registration_time, device_id, user_name);
		return q.executeStatement(false, true);
	}

	/**
	 * Executes the update statement for the supplied data, using the EnterpriseMigrationStatementExecutor
	 */
	public static int executeEnterpriseMigration(Timestamp registration_time, 
      String device_id, String user_name) throws PersistenceException {
		// The migration executor becomes this thread's default for the duration of the update.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDeviceWithRegTime q = new UpdateDeviceWithRegTime(registration_time, device_id, user_name);
		int ret; 
		try {
			ret = q.executeStatement(false, true);
		} finally {        
			// Reset runs even when executeStatement throws, keeping the thread default intact.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Executes the update statement for the supplied data, with an
	 * SQL exception filter
	 */
	public static int execute(Timestamp registration_time, 
      String device_id, String user_name, ISQLExceptionFilter filter) 
		throws PersistenceException 
  {
		UpdateDeviceWithRegTime q = new UpdateDeviceWithRegTime(registration_time, device_id, user_name);
		return q.executeStatement(filter, false, true);
	}

	/**
	 * Executes the update statement for the supplied data, with an
	 * SQL exception filter, using the 
	 * EnterpriseMigrationStatementExecutor
	 */
	public static int executeEnterpriseMigration(Timestamp registration_time,
      String device_id, String user_name, ISQLExceptionFilter filter) 
		throws PersistenceException 
  {
		// Filtered migration variant; the executor is reset in finally as in the unfiltered one.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDeviceWithRegTime q = new UpdateDeviceWithRegTime(registration_time, device_id, user_name);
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
	public UpdateDeviceWithRegTime(Timestamp registration_time, 
      String device_id, String user_name) {
    m_registration_time = registration_time;
    m_device_id = device_id;
    m_user_name = user_name;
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
	protected void setParameters(PreparedStatement statement) 
		throws SQLException 
  {
    // REGISTRATION_TIME comes from the caller's Timestamp as given; only MOD_TIME is taken from
    // the database clock.
    statement.setTimestamp(1, m_registration_time);
    statement.setString(2, m_device_id);
    statement.setString(3, m_user_name);
	}
}

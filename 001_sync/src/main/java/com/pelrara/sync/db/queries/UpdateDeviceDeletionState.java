package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateDeviceDeletionState extends AbstractUpdateStatement
{
	private static final String s_SQLDB2;
	private static final String s_SQLServer;
	private static final String s_SQLCloudscape;
	private static final String s_MySQL;
	private static final String tableName;
	
	private final int m_DELETION_STATE;
	private final String m_device_id;
	private final String m_user_name;
	
	@Override
	public String getSqlString() {
		// The dialect checks run in a fixed order: SQL Server, then MySQL, then Cloudscape, with
		// DB2 as the fallback for anything else.
		if (isSQLServer()) {
			return s_SQLServer;
		} else if (isMySQL()) {
			return s_MySQL;
		} else {
			return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
		}
	}

	/**
	 * Uses the thread's default statement executor to prepare and execute the {@code UPDATE} statement.
	 * <p>
	 * {@code UPDATE DEVICE SET DELETION_STATE = ?, MOD_TIME = <current UTC time> WHERE DEVICEID = ? AND USERNAME = ? ;}
	 * </p>
	 */
	public static int execute(int DELETION_STATE, String device_id, String user_name) throws PersistenceException {
		UpdateDeviceDeletionState q = new UpdateDeviceDeletionState(DELETION_STATE, device_id, user_name);
		return q.executeStatement(false, true);
	}

	/**
	 * Uses the enterprise migration statement executor to prepare and execute the {@code UPDATE} statement.
	 * The thread's default statement executor is reset afterwards.
	 * <p>
	 * {@code UPDATE DEVICE SET DELETION_STATE = ?, MOD_TIME = <current UTC time> WHERE DEVICEID = ? AND USERNAME = ? ;}
	 * </p>
	 */
	public static int executeEnterpriseMigration(int DELETION_STATE, String device_id, String user_name) throws PersistenceException {
		// The migration executor is set before the statement is constructed and reset in finally,
		// so the thread default is restored even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDeviceDeletionState q = new UpdateDeviceDeletionState(DELETION_STATE, device_id, user_name);
		int ret;
		try {
			ret = q.executeStatement(false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	/**
	 * Uses the thread's default statement executor to prepare and execute the {@code UPDATE} statement,
	 * passing the given {@code ISQLExceptionFilter} to the execution.
	 * <p>
	 * {@code UPDATE DEVICE SET DELETION_STATE = ?, MOD_TIME = <current UTC time> WHERE DEVICEID = ? AND USERNAME = ? ;}
	 * </p>
	 */
	public static int execute(int DELETION_STATE, String device_id, String user_name, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateDeviceDeletionState q = new UpdateDeviceDeletionState(DELETION_STATE, device_id, user_name);
		return q.executeStatement(filter, false, true);
	}

	/**
	 * Uses the enterprise migration statement executor to prepare and execute the {@code UPDATE} statement,
	 * passing the given {@code ISQLExceptionFilter} to the execution. The thread's default statement executor
	 * is reset afterwards.
	 * <p>
	 * {@code UPDATE DEVICE SET DELETION_STATE = ?, MOD_TIME = <current UTC time> WHERE DEVICEID = ? AND USERNAME = ? ;}
	 * </p>
	 */
	public static int executeEnterpriseMigration(int DELETION_STATE, String device_id, String user_name, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateDeviceDeletionState q = new UpdateDeviceDeletionState(DELETION_STATE, device_id, user_name);
		int ret;
		try {
			ret = q.executeStatement(filter, false, true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	/**
	 * Creates an {@code UPDATE} statement instance for the given values.
	 * <p>
	 * {@code UPDATE DEVICE SET DELETION_STATE = ?, MOD_TIME = <current UTC time> WHERE DEVICEID = ? AND USERNAME = ? ;}
	 * </p>
	 */
	public UpdateDeviceDeletionState(int DELETION_STATE, String device_id, String user_name) {
		m_DELETION_STATE = DELETION_STATE;
		m_device_id = device_id;
		m_user_name = user_name;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Parameter order must match the placeholders: deletion state first, then device id, then
		// user name; reordering the SET or WHERE columns in any of the four SQL strings needs the
		// same change here.
		statement.setInt(1, m_DELETION_STATE);
		statement.setString(2, m_device_id);
		statement.setString(3, m_user_name);
	}
	
	static {
		// DB2 keeps MOD_TIME in UTC by subtracting the session timezone from the local timestamp;
		// for a server at UTC+2, 14:00 local is stored as 12:00.
		s_SQLDB2 = "UPDATE device SET DELETION_STATE=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
		// GETUTCDATE() gives the UTC time directly.
		s_SQLServer = "UPDATE device SET DELETION_STATE=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
		// Cloudscape stores current timestamp with no timezone adjustment, so MOD_TIME holds
		// server-local time, unlike the other three dialects.
		s_SQLCloudscape = "UPDATE device SET DELETION_STATE=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
		// UTC_TIMESTAMP(6) keeps microsecond precision, which the other dialects' expressions
		// don't request explicitly.
		s_MySQL = "UPDATE device SET DELETION_STATE=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
		// The templated form uses @sysdateutc for the timestamp and only feeds the table-name
		// extraction; changes to the per-dialect strings above don't change it.
		tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)" + "SET DELETION_STATE=?,mod_time=@sysdateutc " + "WHERE deviceid=? AND username=?");
	}

}

/*
 * Stores an integer change-data value on the ts_record_mapping row for one account, record and
 * device. Static entry points create the immutable query and call the inherited executeStatement,
 * which invokes setParameters to fill the four placeholders in order. Migration variants route the
 * call through an EnterpriseMigrationStatementExecutor set as the thread default and then reset.
 * Filter variants pass an ISQLExceptionFilter along.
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

public final class UpdateChangeDataInDevice extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_change_data=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");
	static final private String s_SQL = "UPDATE ts_record_mapping SET TS_CHANGE_DATA=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

	/**
	 * The row is addressed by three keys together (TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_DEVICE_ID),
	 * so a mapping for the same record on another device or account is not touched.
	 */
	public static int execute(int tsChangeData,long accountId,long gudRecId,long deviceId) throws PersistenceException {
		UpdateChangeDataInDevice q = new UpdateChangeDataInDevice(tsChangeData,accountId,gudRecId,deviceId);
		return q.executeStatement(false, false);
	}
	public static int executeEnterpriseMigration(int tsChangeData,long accountId,long gudRecId,long deviceId) throws PersistenceException {
		// The thread default executer is changed only around this call; resetting it in finally
		// keeps a failed update from leaving migration routing on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateChangeDataInDevice q = new UpdateChangeDataInDevice(tsChangeData,accountId,gudRecId,deviceId);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * Identical to the plain overload apart from forwarding the filter to executeStatement with
	 * the same false flags.
	 */
	public static int execute(int tsChangeData,long accountId,long gudRecId,long deviceId,ISQLExceptionFilter filter) throws PersistenceException {
		UpdateChangeDataInDevice q = new UpdateChangeDataInDevice(tsChangeData,accountId,gudRecId,deviceId);
		return q.executeStatement(filter, false, false);
	}
	public static int executeEnterpriseMigration(int tsChangeData,long accountId,long gudRecId,long deviceId,ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateChangeDataInDevice q = new UpdateChangeDataInDevice(tsChangeData,accountId,gudRecId,deviceId);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * TS_CHANGE_DATA is held as an int and bound with setInt, so only values within int range can
	 * be stored through this class.
	 */
	private final int m_tsChangeData;
	private final long m_accountId;
	private final long m_gudRecId;
	private final long m_deviceId;

	public UpdateChangeDataInDevice(int tsChangeData,long accountId,long gudRecId,long deviceId) {
		m_tsChangeData = tsChangeData;
		m_accountId = accountId;
		m_gudRecId = gudRecId;
		m_deviceId = deviceId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Index 1 is the new TS_CHANGE_DATA; indexes 2 to 4 are account, record and device, in the
		// order the WHERE clause lists them, which is also the constructor's argument order after
		// the value.
		statement.setInt(1,m_tsChangeData);
		statement.setLong(2,m_accountId);
		statement.setLong(3,m_gudRecId);
		statement.setLong(4,m_deviceId);
	}
}

/*
 * Stores a MANUFACTURER_ADDRESS string and a new SEQ on the push row of one account and device,
 * guarded so the write applies only while the row's SEQ equals an expected value. Static execute
 * overloads create an instance and call the inherited executeStatement, which uses getSqlString
 * for the text and setParameters to bind the values. Both executeEnterpriseMigration overloads set
 * an EnterpriseMigrationStatementExecutor as StatementExecuter's default before the call and reset
 * it in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateListenerManufacturerAddress extends AbstractUpdateStatement {

	/**
	 * With seq 12 and setSeq 13, a row at SEQ 12 gets the address and SEQ 13. If another writer
	 * has already moved SEQ past 12, the WHERE clause matches nothing and the address is not
	 * written.
	 */
	private static final String s_SQL = "UPDATE push SET MANUFACTURER_ADDRESS=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)"+"SET MANUFACTURER_ADDRESS=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");

	public String getSqlString() {
		return s_SQL;
	}
	
	
	/**
	 * Arguments follow the placeholder order of s_SQL: the new address, the new SEQ, the two ids,
	 * then the expected SEQ.
	 */
	public static int execute(String manufacturerAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq) throws PersistenceException {
		UpdateListenerManufacturerAddress q = new UpdateListenerManufacturerAddress(manufacturerAddress, setSeq, tsAccountId, tsDeviceId, seq);
		return q.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration(String manufacturerAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq ) throws PersistenceException {
		// Installing before the try means the finally reset runs whether the update returns or
		// throws.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerManufacturerAddress q = new UpdateListenerManufacturerAddress(manufacturerAddress, setSeq, tsAccountId, tsDeviceId, seq);
		try {
			return q.executeStatement(false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Forwards filter to executeStatement; everything else matches the five-argument execute.
	 */
	public static int execute(String manufacturerAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateListenerManufacturerAddress q = new UpdateListenerManufacturerAddress(manufacturerAddress, setSeq, tsAccountId, tsDeviceId, seq);
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(String manufacturerAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerManufacturerAddress q = new UpdateListenerManufacturerAddress(manufacturerAddress, setSeq, tsAccountId, tsDeviceId, seq);
		try {
			return q.executeStatement(filter, false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	private final String m_manufacturerAddress;
	private final long m_setSeq;
	private final long m_tsAccountId;
	private final long m_tsDeviceId;
	private final long m_seq;

	public UpdateListenerManufacturerAddress(String manufacturerAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq) {
		m_manufacturerAddress = manufacturerAddress;
		m_setSeq = setSeq;
		m_tsAccountId = tsAccountId;
		m_tsDeviceId = tsDeviceId;
		m_seq = seq;
	}

	/**
	 * Index 1 is the only string bind. The rest are longs whose order must track s_SQL, because
	 * m_setSeq at index 2 and m_seq at index 5 share a type and a swap would still compile.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString(1, m_manufacturerAddress);
		statement.setLong(2, m_setSeq);
		statement.setLong(3, m_tsAccountId);
		statement.setLong(4, m_tsDeviceId);
		statement.setLong(5, m_seq);
	}

}

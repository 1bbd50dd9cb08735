/*
 * Writes both MANUFACTURER_ADDRESS and MANUFACTURER_PROVIDER_ID, plus a new SEQ, to the push row
 * of one account and device. The write lands only while the row's SEQ still equals the expected
 * value. Each static overload builds an instance and passes control to the inherited
 * executeStatement, which draws the SQL from getSqlString and binds six values through
 * setParameters. The executeEnterpriseMigration overloads make an
 * EnterpriseMigrationStatementExecutor StatementExecuter's default for the duration of the call
 * and reset it in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateListenerManufacturerAddressAndProviderId extends AbstractUpdateStatement {

	/**
	 * Both manufacturer columns change in one statement, so a row gets the new address and
	 * provider id together or neither. With seq 4 and setSeq 5, a row at SEQ 4 is updated and
	 * moves to 5, while a row already at 5 is left untouched.
	 */
	private static final String s_SQL = "UPDATE push SET MANUFACTURER_ADDRESS=?,MANUFACTURER_PROVIDER_ID=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)"+"SET MANUFACTURER_ADDRESS=?,MANUFACTURER_PROVIDER_ID=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");

	public String getSqlString() {
		return s_SQL;
	}
	
	
	/**
	 * The provider id is a short and is bound with setShort, so callers holding an int must narrow
	 * it before calling.
	 */
	public static int execute(String manufacturerAddress, short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId, long seq) throws PersistenceException {
		UpdateListenerManufacturerAddressAndProviderId q = new UpdateListenerManufacturerAddressAndProviderId(manufacturerAddress, manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq);
		return q.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration(String manufacturerAddress, short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId, long seq ) throws PersistenceException {
		// Set ahead of the try so the reset in finally runs even when executeStatement throws.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerManufacturerAddressAndProviderId q = new UpdateListenerManufacturerAddressAndProviderId(manufacturerAddress, manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq);
		try {
			return q.executeStatement(false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Like the six-argument execute, but forwards filter to executeStatement before the same two
	 * flags.
	 */
	public static int execute(String manufacturerAddress, short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateListenerManufacturerAddressAndProviderId q = new UpdateListenerManufacturerAddressAndProviderId(manufacturerAddress, manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq);
		return q.executeStatement(filter, false, true);
	}
	
	/**
	 * Combines the migration executor swap with the filtered executeStatement call; the reset runs
	 * in finally either way.
	 */
	public static int executeEnterpriseMigration(String manufacturerAddress, short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerManufacturerAddressAndProviderId q = new UpdateListenerManufacturerAddressAndProviderId(manufacturerAddress, manufacturerProviderId, setSeq, tsAccountId, tsDeviceId, seq);
		try {
			return q.executeStatement(filter, false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	private final String m_manufacturerAddress;
	/**
	 * Held as a short to match the setShort bind at index 2.
	 */
	private final short m_manufacturerProviderId;
	private final long m_setSeq;
	private final long m_tsAccountId;
	private final long m_tsDeviceId;
	private final long m_seq;

	public UpdateListenerManufacturerAddressAndProviderId(String manufacturerAddress, short manufacturerProviderId, long setSeq, long tsAccountId, long tsDeviceId, long seq) {
		m_manufacturerAddress = manufacturerAddress;
		m_manufacturerProviderId = manufacturerProviderId;
		m_setSeq = setSeq;
		m_tsAccountId = tsAccountId;
		m_tsDeviceId = tsDeviceId;
		m_seq = seq;
	}

	/**
	 * Six binds in placeholder order: the string, the short, then four longs. The new SEQ is bound
	 * at index 3 and the expected SEQ at index 6, so the two must not be swapped.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString(1, m_manufacturerAddress);
		statement.setShort(2, m_manufacturerProviderId);
		statement.setLong(3, m_setSeq);
		statement.setLong(4, m_tsAccountId);
		statement.setLong(5, m_tsDeviceId);
		statement.setLong(6, m_seq);
	}

}

/*
 * Writes a new LAST_OPTIMAL_INTERVAL and a new SEQ to the push row of one account and device, but
 * only while that row's SEQ still equals a caller-supplied value. Each static overload constructs
 * an instance and hands it to the inherited executeStatement, which reads the SQL from
 * getSqlString and binds the five values through setParameters. The executeEnterpriseMigration
 * overloads run the same statement after installing an EnterpriseMigrationStatementExecutor as
 * StatementExecuter's default, and call the reset in finally.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateListenerLastOptimalInterval extends AbstractUpdateStatement {

	/**
	 * SEQ acts as a compare-and-set guard. For a row at SEQ 7, a call with seq 7 and setSeq 8
	 * stores the interval and moves SEQ to 8. A second caller still passing seq 7 then matches no
	 * row and changes nothing.
	 */
	private static final String s_SQL = "UPDATE push SET LAST_OPTIMAL_INTERVAL=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)" + "SET LAST_OPTIMAL_INTERVAL=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");
	

	public String getSqlString() {
		return s_SQL;
	}
	
	
	/**
	 * setSeq comes before the ids because that is where its placeholder sits in s_SQL; seq, the
	 * expected current value, comes last.
	 */
	public static int execute(int lastOptimalInterval, long setSeq, long tsAccountId, long tsDeviceId, long seq) throws PersistenceException {
		UpdateListenerLastOptimalInterval q = new UpdateListenerLastOptimalInterval(lastOptimalInterval, setSeq, tsAccountId, tsDeviceId, seq);
		return q.executeStatement(false, true);
	}
	
	public static int executeEnterpriseMigration(int lastOptimalInterval, long setSeq, long tsAccountId, long tsDeviceId, long seq ) throws PersistenceException {
		// Set before the try, so resetThreadDefaultStatementExecuter runs even if executeStatement
		// throws.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerLastOptimalInterval q = new UpdateListenerLastOptimalInterval(lastOptimalInterval, setSeq, tsAccountId, tsDeviceId, seq);
		try {
			return q.executeStatement(false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	/**
	 * Identical to the five-argument execute, apart from forwarding filter to executeStatement.
	 */
	public static int execute(int lastOptimalInterval, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter) throws PersistenceException {
		UpdateListenerLastOptimalInterval q = new UpdateListenerLastOptimalInterval(lastOptimalInterval, setSeq, tsAccountId, tsDeviceId, seq);
		return q.executeStatement(filter, false, true);
	}
	
	public static int executeEnterpriseMigration(int lastOptimalInterval, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter) throws PersistenceException {
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor()); 
		UpdateListenerLastOptimalInterval q = new UpdateListenerLastOptimalInterval(lastOptimalInterval, setSeq, tsAccountId, tsDeviceId, seq);
		try {
			return q.executeStatement(filter, false, true);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	
	private final int m_lastOptimalInterval;
	/**
	 * m_setSeq is the value SEQ is set to; m_seq is the value SEQ must already hold for the row to
	 * match.
	 */
	private final long m_setSeq;
	private final long m_tsAccountId;
	private final long m_tsDeviceId;
	private final long m_seq;

	public UpdateListenerLastOptimalInterval(int lastOptimalInterval, long setSeq, long tsAccountId, long tsDeviceId, long seq) {
		m_lastOptimalInterval = lastOptimalInterval;
		m_setSeq = setSeq;
		m_tsAccountId = tsAccountId;
		m_tsDeviceId = tsDeviceId;
		m_seq = seq;
	}

	/**
	 * The five indexes mirror the placeholders left to right. Swapping m_setSeq and m_seq would
	 * match on the new sequence and write back the old one.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setInt(1, m_lastOptimalInterval);
		statement.setLong(2, m_setSeq);
		statement.setLong(3, m_tsAccountId);
		statement.setLong(4, m_tsDeviceId);
		statement.setLong(5, m_seq);
	}

}

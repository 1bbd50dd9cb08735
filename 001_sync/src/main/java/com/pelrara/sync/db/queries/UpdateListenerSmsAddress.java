package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateListenerSmsAddress extends AbstractUpdateStatement {
	
	/**
	 * SEQ appears both in SET and WHERE, so the row changes only while its stored SEQ still equals
	 * the expected value; a concurrent writer that already bumped SEQ makes this update match zero
	 * rows.
	 */
	private static final String s_SQL = 
		"UPDATE push SET SMS_ADDRESS=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
		
	/**
	 * tableName is derived from an annotated copy of the SQL and is not read in this class; keep
	 * it in step with s_SQL if either changes.
	 */
	private static final String tableName = 
		SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(push)SET SMS_ADDRESS=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?");
		
	public String getSqlString() {
		return s_SQL;
	}
	
	/**
	 * Executes this UpdateListenerSmsAddress statement with the given parameters.
	 * 
	 * <pre>Updates listener with a new deviceAddress (SMS address).
	 * </pre>
	 * 
	 * 
	 * @param smsAddress
	 * @param setSeq
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param seq
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int execute(String smsAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq) throws PersistenceException{
        // The return value is the JDBC update count; zero means no listener row had the given
        // account, device and SEQ, which callers can treat as a lost race.
        UpdateListenerSmsAddress q = new UpdateListenerSmsAddress(smsAddress, setSeq, tsAccountId, tsDeviceId, seq);
        return q.executeStatement(false, true);
    }
    
	/**
	 * Executes this UpdateListenerSmsAddress statement with the given parameters for an Enterprise migration.
	 * 
	 * <pre>Updates listener with a new deviceAddress (SMS address).
	 * </pre>
	 * 
	 * @param smsAddress
	 * @param setSeq
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param seq
	 * 
	 * @return PreparedStatement update count
	 * 
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String smsAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq) throws PersistenceException{
	    // The migration executor is installed per thread before the statement runs; the finally
	    // block always restores the thread default, even when execution throws, so later
	    // statements on a pooled thread are not routed through migration.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateListenerSmsAddress q = new UpdateListenerSmsAddress(smsAddress, setSeq, tsAccountId, tsDeviceId, seq);
        int ret;
		try {
		    ret = q.executeStatement(false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    /**
     * As execute(smsAddress, setSeq, tsAccountId, tsDeviceId, seq) except that the passed
     * exception filter will be used to filter out selected SQLExceptions that would
     * otherwise be thrown as a PersistenceException. 
     *  
     * @param smsAddress
     * @param setSeq
     * @param tsAccountId
     * @param tsDeviceId
     * @param seq
     * @param filter
     * @return update count
     * @throws PersistenceException
     */
    public static int execute(String smsAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter)
        throws PersistenceException
    {
        UpdateListenerSmsAddress  q = new UpdateListenerSmsAddress(smsAddress, setSeq, tsAccountId, tsDeviceId, seq);
        return q.executeStatement(filter, false, true);
    }

	/**
	 * As executeEnterpriseMigration(smsAddress, setSeq, tsAccountId, tsDeviceId, seq) except that the passed
	 * exception filter will be used to filter out selected SQLExceptions that would
	 * otherwise be thrown as a PersistenceException. 
	 *
	 * @param smsAddress
	 * @param setSeq
	 * @param tsAccountId
	 * @param tsDeviceId
	 * @param seq
	 * @param filter
	 * @return update count
	 * @throws PersistenceException
	 */
	public static int executeEnterpriseMigration(String smsAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq, ISQLExceptionFilter filter)
	    throws PersistenceException
	{
	    // Same set, run, reset pattern as the unfiltered variant; the filter only changes which
	    // SQLExceptions surface.
	    StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateListenerSmsAddress  q = new UpdateListenerSmsAddress(smsAddress, setSeq, tsAccountId, tsDeviceId, seq);
        int ret;
		try {
		    ret = q.executeStatement(filter, false, true);
		} finally {
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

    private final String m_smsAddress; 
    private final long m_setSeq; 
    private final long m_tsAccountId; 
    private final long m_tsDeviceId; 
    private final long m_seq; 
    
    /**
     * All values are only held here; nothing is bound until setParameters runs, and a null
     * smsAddress is passed straight to setString.
     */
    public UpdateListenerSmsAddress(String smsAddress, long setSeq, long tsAccountId, long tsDeviceId, long seq) {
		m_smsAddress = smsAddress; 
		m_setSeq = setSeq; 
		m_tsAccountId = tsAccountId; 
		m_tsDeviceId = tsDeviceId; 
		m_seq = seq; 
	}

	protected void setParameters(PreparedStatement statement)
		throws SQLException {
			// Bind order must follow the placeholders in s_SQL: SMS_ADDRESS, new SEQ, account,
			// device, then the expected old SEQ in the WHERE clause.
			statement.setString(1, m_smsAddress);
			statement.setLong(2, m_setSeq);
			statement.setLong(3, m_tsAccountId);
			statement.setLong(4, m_tsDeviceId);
			// The old SEQ goes last; swapping it with setSeq would match rows by the new value and
			// write the old one back.
			statement.setLong(5, m_seq);
	}
	

    

}

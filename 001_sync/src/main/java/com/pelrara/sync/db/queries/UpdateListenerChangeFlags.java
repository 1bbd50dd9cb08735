/*
 * Stores a new CHANGE_FLAGS byte value on push rows keyed by account id and device id, but only
 * where SEQ still equals the value the caller expects, and it moves SEQ to a new value in the same
 * update. A writer working from an older SEQ therefore changes nothing. Each static helper builds
 * an instance and calls the inherited executeStatement, which fetches the SQL through getSqlString
 * and binds values through setParameters. The executeEnterpriseMigration helpers wrap that call in
 * a thread-scoped switch to the migration executor.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;


public final class UpdateListenerChangeFlags extends AbstractUpdateStatement
{  
	private static final String s_SQL =                             		"UPDATE push SET CHANGE_FLAGS=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"UPDATE @tab(push)SET CHANGE_FLAGS=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?" );
	
	
	
	/**
	 * The caller's array is held by reference and is not copied, so it should not be modified
	 * until the statement has run.
	 */
	private final byte[] m_changeFlags;
	private final long m_setSeq;
	private final long m_tsAccountId;
	private final long m_tsDeviceId;
	private final long m_seq;
	
	@Override
	public String getSqlString() {
		return s_SQL;
	}
		 
	/**
	 * For example, if the stored SEQ is 12, passing seq 12 and setSeq 13 updates the flags and
	 * sets SEQ to 13. Passing seq 11 leaves the row untouched.
	 */
	public static int execute(byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerChangeFlags q = new UpdateListenerChangeFlags(changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		return q.executeStatement(false, true);
	}
	public static int executeEnterpriseMigration(byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerChangeFlags q = new UpdateListenerChangeFlags(changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(false, true);     
		}
		finally
		{
			// The reset is in finally so that an exception from executeStatement cannot leave this
			// thread on the migration executor for later statements.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	public static int execute(byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerChangeFlags q = new UpdateListenerChangeFlags(changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		// The filter is handed to executeStatement first, followed by the false and true flags the
		// plain overload also uses.
		return q.executeStatement(filter,false, true);
	}
	public static int executeEnterpriseMigration(byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerChangeFlags q = new UpdateListenerChangeFlags(changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(filter,false, true);     
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateListenerChangeFlags(byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq)
	{
		m_changeFlags = changeFlags;	m_setSeq = setSeq;	m_tsAccountId = tsAccountId;	m_tsDeviceId = tsDeviceId;	m_seq = seq;
	}
	 
	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
	{
		// Index 1 binds the flags with setBytes, 2 binds the new SEQ, 3 and 4 bind the account and
		// device keys, and 5 binds the expected SEQ. This order must match the placeholders in
		// s_SQL.
		statement.setBytes(1,m_changeFlags);  statement.setLong(2,m_setSeq);  statement.setLong(3,m_tsAccountId);  statement.setLong(4,m_tsDeviceId);  statement.setLong(5,m_seq); ;
	}
}

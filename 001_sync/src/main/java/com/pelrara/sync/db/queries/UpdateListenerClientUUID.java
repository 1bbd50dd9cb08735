/*
 * Sets CLIENT_UUID on push rows picked by account id and device id, and only when the row's SEQ
 * equals the caller's expected value. The same update also writes a new SEQ, so competing writers
 * that start from one SEQ cannot both succeed. The static helpers construct an immutable instance
 * and call the inherited executeStatement, which pulls back the SQL from getSqlString and the
 * bound values from setParameters. The executeEnterpriseMigration helpers make an
 * EnterpriseMigrationStatementExecutor the thread's default for the length of that call.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;


public final class UpdateListenerClientUUID extends AbstractUpdateStatement
{  
	private static final String s_SQL =                             		"UPDATE push SET CLIENT_UUID=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"UPDATE @tab(push)SET CLIENT_UUID=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?" );
	
	
	
	private final String m_clientUUID;
	/**
	 * m_setSeq is the next SEQ to store, and m_seq is the SEQ the row must currently have.
	 */
	private final long m_setSeq;
	private final long m_tsAccountId;
	private final long m_tsDeviceId;
	private final long m_seq;
	
	@Override
	public String getSqlString() {
		return s_SQL;
	}
		 
	/**
	 * For example, if the row is at SEQ 5, passing seq 5 and setSeq 6 stores the UUID and moves
	 * SEQ to 6. A second writer that also read SEQ 5 then matches no row.
	 */
	public static int execute(String clientUUID,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerClientUUID q = new UpdateListenerClientUUID(clientUUID,setSeq,tsAccountId,tsDeviceId,seq);
		return q.executeStatement(false, true);
	}
	public static int executeEnterpriseMigration(String clientUUID,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerClientUUID q = new UpdateListenerClientUUID(clientUUID,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(false, true);     
		}
		finally
		{
			// The executor is cleared in finally so that it is restored even when executeStatement
			// throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	public static int execute(String clientUUID,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerClientUUID q = new UpdateListenerClientUUID(clientUUID,setSeq,tsAccountId,tsDeviceId,seq);
		// The filter is passed to executeStatement ahead of the same two flags used without a
		// filter.
		return q.executeStatement(filter,false, true);
	}
	public static int executeEnterpriseMigration(String clientUUID,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerClientUUID q = new UpdateListenerClientUUID(clientUUID,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(filter,false, true);     
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateListenerClientUUID(String clientUUID,long setSeq,long tsAccountId,long tsDeviceId,long seq)
	{
		m_clientUUID = clientUUID;	m_setSeq = setSeq;	m_tsAccountId = tsAccountId;	m_tsDeviceId = tsDeviceId;	m_seq = seq;
	}
	 
	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
	{
		// The binding order is CLIENT_UUID, new SEQ, account, device and expected SEQ, which
		// mirrors the placeholders in s_SQL. Swapping the two SEQ values still compiles but turns
		// the version check around.
		statement.setString(1,m_clientUUID);  statement.setLong(2,m_setSeq);  statement.setLong(3,m_tsAccountId);  statement.setLong(4,m_tsDeviceId);  statement.setLong(5,m_seq); ;
	}
}

/*
 * Replaces the APPSTOSYNC text on push rows picked by account id and device id, using SEQ as a
 * version check. The row changes only when its SEQ equals the expected value, and the same update
 * writes the new SEQ, so a caller holding a stale SEQ updates nothing. The static helpers create
 * an instance and call the inherited executeStatement, which gets the SQL and parameters back
 * through getSqlString and setParameters. The executeEnterpriseMigration helpers run the same
 * statement under a thread-scoped migration executor.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;


public final class UpdateListenerAppsToSync extends AbstractUpdateStatement
{  
	private static final String s_SQL =                             		"UPDATE push SET APPSTOSYNC=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"UPDATE @tab(push)SET APPSTOSYNC=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?" );
	
	
	
	private final String m_AppsToSync;
	/**
	 * m_setSeq is the value written into SEQ, and m_seq is the value the row must already hold.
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
	 * For example, if the row is at SEQ 7 and the caller passes setSeq 8 and seq 7, the row is
	 * updated and now holds 8. A second caller who still passes seq 7 then matches no row.
	 */
	public static int execute(String AppsToSync,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerAppsToSync q = new UpdateListenerAppsToSync(AppsToSync,setSeq,tsAccountId,tsDeviceId,seq);
		return q.executeStatement(false, true);
	}
	public static int executeEnterpriseMigration(String AppsToSync,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerAppsToSync q = new UpdateListenerAppsToSync(AppsToSync,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(false, true);     
		}
		finally
		{
			// This is cleared in finally so a failure inside executeStatement cannot leave the
			// migration executor as the thread's default.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	public static int execute(String AppsToSync,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerAppsToSync q = new UpdateListenerAppsToSync(AppsToSync,setSeq,tsAccountId,tsDeviceId,seq);
		// The filter goes to executeStatement together with the same false and true flags that the
		// plain execute uses.
		return q.executeStatement(filter,false, true);
	}
	public static int executeEnterpriseMigration(String AppsToSync,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerAppsToSync q = new UpdateListenerAppsToSync(AppsToSync,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(filter,false, true);     
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateListenerAppsToSync(String AppsToSync,long setSeq,long tsAccountId,long tsDeviceId,long seq)
	{
		m_AppsToSync = AppsToSync;	m_setSeq = setSeq;	m_tsAccountId = tsAccountId;	m_tsDeviceId = tsDeviceId;	m_seq = seq;
	}
	 
	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
	{
		// The binding order is 1 APPSTOSYNC, 2 new SEQ, 3 account, 4 device and 5 expected SEQ.
		// Swapping m_setSeq and m_seq still compiles because both are longs, but it turns the
		// version check around.
		statement.setString(1,m_AppsToSync);  statement.setLong(2,m_setSeq);  statement.setLong(3,m_tsAccountId);  statement.setLong(4,m_tsDeviceId);  statement.setLong(5,m_seq); ;
	}
}

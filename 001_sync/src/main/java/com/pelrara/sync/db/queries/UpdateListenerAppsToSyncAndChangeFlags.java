/*
 * Writes APPSTOSYNC and CHANGE_FLAGS together in one update on push rows keyed by account id and
 * device id, guarded by the row's current SEQ. The row matches only when SEQ equals the expected
 * value, and the same update sets the new SEQ, so both columns change together or neither does.
 * The static helpers build an immutable instance and pass it to the inherited executeStatement,
 * which calls back into getSqlString and setParameters. The executeEnterpriseMigration helpers set
 * an EnterpriseMigrationStatementExecutor as the thread's default for that one call and clear it
 * afterwards.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;


public final class UpdateListenerAppsToSyncAndChangeFlags extends AbstractUpdateStatement
{  
	private static final String s_SQL =                             		"UPDATE push SET APPSTOSYNC=?,CHANGE_FLAGS=?,SEQ=? WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND SEQ=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"UPDATE @tab(push)SET APPSTOSYNC=?,CHANGE_FLAGS=?,SEQ=? where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? AND SEQ=?" );
	
	
	
	private final String m_AppsToSync;
	/**
	 * The array reference is kept as it was passed and is not copied, so any change the caller
	 * makes to it before setParameters runs is what gets bound.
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
	 * For example, with the row at SEQ 3, seq 3 and setSeq 4 replace both columns and leave SEQ at
	 * 4. Passing seq 2 instead matches nothing, and both APPSTOSYNC and CHANGE_FLAGS stay as they
	 * were.
	 */
	public static int execute(String AppsToSync,byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerAppsToSyncAndChangeFlags q = new UpdateListenerAppsToSyncAndChangeFlags(AppsToSync,changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		return q.executeStatement(false, true);
	}
	public static int executeEnterpriseMigration(String AppsToSync,byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerAppsToSyncAndChangeFlags q = new UpdateListenerAppsToSyncAndChangeFlags(AppsToSync,changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(false, true);     
		}
		finally
		{
			// The reset runs in finally so the thread goes back to its default executor whether
			// executeStatement returns or throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	public static int execute(String AppsToSync,byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		UpdateListenerAppsToSyncAndChangeFlags q = new UpdateListenerAppsToSyncAndChangeFlags(AppsToSync,changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		// This passes the filter ahead of the same false and true flags that the unfiltered
		// overload uses.
		return q.executeStatement(filter,false, true);
	}
	public static int executeEnterpriseMigration(String AppsToSync,byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq,com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException
	{
		// run on the enterprise migration executor for this thread, then restore the default
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());     
		UpdateListenerAppsToSyncAndChangeFlags q = new UpdateListenerAppsToSyncAndChangeFlags(AppsToSync,changeFlags,setSeq,tsAccountId,tsDeviceId,seq);
		try
		{
			return q.executeStatement(filter,false, true);     
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public UpdateListenerAppsToSyncAndChangeFlags(String AppsToSync,byte[] changeFlags,long setSeq,long tsAccountId,long tsDeviceId,long seq)
	{
		m_AppsToSync = AppsToSync;	m_changeFlags = changeFlags;	m_setSeq = setSeq;	m_tsAccountId = tsAccountId;	m_tsDeviceId = tsDeviceId;	m_seq = seq;
	}
	 
	@Override
	protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
	{
		// The six indexes follow s_SQL in order: APPSTOSYNC, CHANGE_FLAGS as bytes, new SEQ,
		// account, device and expected SEQ. Any column added to the statement needs a matching
		// shift here.
		statement.setString(1,m_AppsToSync);  statement.setBytes(2,m_changeFlags);  statement.setLong(3,m_setSeq);  statement.setLong(4,m_tsAccountId);  statement.setLong(5,m_tsDeviceId);  statement.setLong(6,m_seq); ;
	}
}

/*
 * Moves ts_record_mapping rows from one folder record id to another within an account and zeroes
 * TS_TIME_SYNC_IN_DEVICE and TS_TAGGED_FOR_SLOW_SYNC on each row it changes. The WHERE clause
 * names no record or device id, unlike the other record mapping statements. One call can therefore
 * change every row of that account in the old folder. The static entry points construct an
 * instance and call executeStatement; the migration variants do so with an
 * EnterpriseMigrationStatementExecutor set for the thread and reset afterwards.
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

public final class UpdateEmailRecordMappingSetOODAndFolder extends AbstractUpdateStatement
{
	/**
	 * The first placeholder sits in the SET list and the other two in WHERE, which is why the new
	 * folder id is bound first. For example, execute(42, 7, 10) rewrites account 7's rows whose
	 * folder id is 10 to folder 42. If the new and old ids are equal, the rows keep their folder
	 * and only the two columns are zeroed.
	 */
	private static final String s_SQL = "UPDATE ts_record_mapping "
			+ "SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0,TS_FOLDER_GUD_RECORD_ID=? "
			+ "WHERE TS_ACCOUNT_ID=? AND TS_FOLDER_GUD_RECORD_ID=?";
	
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,TS_FOLDER_GUD_RECORD_ID=? where ts_account_id=? and ts_folder_gud_record_id=?" );

	/**
	 * The constructor and the execute overloads take the new folder id before the account id, so
	 * their argument order follows binding order, not the WHERE clause.
	 */
	private final long m_newTsFolderGudRecordId;
	private final long m_accountId;
	private final long m_tsFolderGudRecordId;
	
	@Override
	public String getSqlString() {
		return s_SQL;
	}
	
	public static int execute(long newTsFolderGudRecordId, long accountId, long tsFolderGudRecordId) throws PersistenceException
	{
		UpdateEmailRecordMappingSetOODAndFolder q = new UpdateEmailRecordMappingSetOODAndFolder(newTsFolderGudRecordId, accountId, tsFolderGudRecordId);
		return q.executeStatement(false, false);
	}
	
	public static int executeEnterpriseMigration(long newTsFolderGudRecordId, long accountId, long tsFolderGudRecordId) throws PersistenceException
	{
		// Resetting in finally keeps the migration executer from staying on this thread after this
		// call, including when executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingSetOODAndFolder q = new UpdateEmailRecordMappingSetOODAndFolder(newTsFolderGudRecordId, accountId, tsFolderGudRecordId);
		int ret;
		try
		{
			ret = q.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	public static int execute(long newTsFolderGudRecordId, long accountId, long tsFolderGudRecordId, ISQLExceptionFilter filter) throws PersistenceException
	{
		UpdateEmailRecordMappingSetOODAndFolder q = new UpdateEmailRecordMappingSetOODAndFolder(newTsFolderGudRecordId, accountId, tsFolderGudRecordId);
		return q.executeStatement(filter, false, false);
	}
	
	public static int executeEnterpriseMigration(long newTsFolderGudRecordId, long accountId, long tsFolderGudRecordId, ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateEmailRecordMappingSetOODAndFolder q = new UpdateEmailRecordMappingSetOODAndFolder(newTsFolderGudRecordId, accountId, tsFolderGudRecordId);
		int ret;
		try
		{
			ret = q.executeStatement(filter, false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	
	public UpdateEmailRecordMappingSetOODAndFolder(long newTsFolderGudRecordId, long accountId, long tsFolderGudRecordId)
	{
		m_newTsFolderGudRecordId = newTsFolderGudRecordId;
		m_accountId = accountId;
		m_tsFolderGudRecordId = tsFolderGudRecordId;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Swapping indexes 1 and 3 would select rows in the new folder and move them into the old
		// one.
		statement.setLong(1, m_newTsFolderGudRecordId);
		statement.setLong(2, m_accountId);
		statement.setLong(3, m_tsFolderGudRecordId);
	}
}

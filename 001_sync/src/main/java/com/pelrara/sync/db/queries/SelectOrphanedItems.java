/*
 * For one account, returns the rows in ts_record_mapping whose TS_GUD_RECORD_ID has no
 * ts_gud_timestamp row for that same account. The constructor stores the account ID, and
 * setParameters binds it into both placeholders. getSqlString picks the statement text by database
 * type before executeStatement runs it. Each row carries the record ID, device ID, device record
 * ID, sync time, send time and slow-sync tag of one mapping. Static helpers build a query for a
 * given account and return a list, an array or the first row, with EnterpriseMigration variants
 * running execution under a thread default executor. nextRow reads rows only after an execution.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectOrphanedItems extends AbstractListSelectStatement<SelectOrphanedItems.ResultRow>
{
    /**
     * Example: for account 42, mappings for records 100 and 101 with ts_gud_timestamp holding only
     * (42, 101) return the mapping for 100; a timestamp for record 100 under account 7 does not
     * exclude it, since B is also filtered by account.
     */
    private static final String s_SQLDB2 = "SELECT TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC FROM ts_record_mapping  A WHERE TS_ACCOUNT_ID=? AND NOT EXISTS(SELECT 1 FROM ts_gud_timestamp  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=A.TS_GUD_RECORD_ID)";
    private static final String s_SQLServer = "SELECT TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC FROM ts_record_mapping  A WHERE TS_ACCOUNT_ID=? AND NOT EXISTS(SELECT 1 FROM ts_gud_timestamp  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=A.TS_GUD_RECORD_ID)";
    /**
     * The Derby text inserts a DERBY-PROPERTIES hint naming index IDX_TS_GUD_TSTAMP_2 for table B;
     * the hint is a -- line comment, so the \r ends it and keeps the following WHERE clause part
     * of the query.
     */
    private static final String s_SQLCloudscape = "SELECT TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC FROM ts_record_mapping  A WHERE TS_ACCOUNT_ID=? AND NOT EXISTS(SELECT 1 FROM ts_gud_timestamp  B  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=A.TS_GUD_RECORD_ID)";
    private static final String s_MySQL = "SELECT TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC FROM ts_record_mapping  A WHERE TS_ACCOUNT_ID=? AND NOT EXISTS(SELECT 1 FROM ts_gud_timestamp  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=A.TS_GUD_RECORD_ID)";
	@Override
	public String getSqlString()
	{
		// Checked in the order SQL Server, MySQL, Cloudscape; a database matching none of them
		// gets the DB2 text.
		if (isSQLServer()) 	return s_SQLServer;
		if (isMySQL())		return s_MySQL;
		if (isCloudscape())	return s_SQLCloudscape;
		return s_SQLDB2;
		
	}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_GUD_RECORD_ID,TS_DEVICE_ID,TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC from @tab(ts_record_mapping;a)where TS_ACCOUNT_ID=? and not exists(select 1 from @tab(ts_gud_timestamp;b)@derbyindex(IDX_TS_GUD_TSTAMP_2)where b.TS_ACCOUNT_ID=? and b.TS_GUD_RECORD_ID=a.TS_GUD_RECORD_ID)");
	private Iterator<ResultRow> s_it = null;

	public static final class ResultRow implements Cloneable
	{
		public long tsGudRecordId;
		public long tsDeviceID;
		public String tsDeviceRecordId;
		public long tsTimeSyncInDevice;
		public long timeSent;
		public long tsTaggedForSS;

		public String toString()
		{
			return ""
				+ "tsGudRecordId" + '=' + tsGudRecordId + '\n'
				+ "tsDeviceID" + '=' + tsDeviceID + '\n'
				+ "tsDeviceRecordId" + '=' + tsDeviceRecordId + '\n'
				+ "tsTimeSyncInDevice" + '=' + tsTimeSyncInDevice + '\n'
				+ "timeSent" + '=' + timeSent + '\n'
				+ "tsTaggedForSS" + '=' + tsTaggedForSS;
		}

		public ResultRow copy()
		{
			try {
				// Object.clone copies the long fields and shares the same tsDeviceRecordId String
				// with the original, which cannot change since String is immutable.
				return (ResultRow) this.clone();
			} catch (CloneNotSupportedException e) {}
			return null;
		}
	}

	/**
	 * ResultSets will have columns in the following order: <br>
	 * 	TS_GUD_RECORD_ID (BIGINT), 	TS_DEVICE_ID (BIGINT), 	TS_DEVICE_RECORD_ID (VARCHAR), 	TS_TIME_SYNC_IN_DEVICE (BIGINT), 	TIME_SENT (BIGINT), 	TS_TAGGED_FOR_SLOW_SYNC (BIGINT)
	 */ 
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if (null == rs) return null;
		// Columns are read by position in the select-list order, so reordering the select list
		// means renumbering here; SQL NULL gives 0 from getLong and null from getString.
		rrow.tsGudRecordId = rs.getLong(1);
		rrow.tsDeviceID = rs.getLong(2);
		rrow.tsDeviceRecordId = rs.getString(3);
		rrow.tsTimeSyncInDevice = rs.getLong(4);
		rrow.timeSent = rs.getLong(5);
		rrow.tsTaggedForSS = rs.getLong(6);
		return rrow;
	}

	/**
	 * Returns one row from the database corresponding to this query.
	 * If more than one row would be returned, the remaining rows
	 * will be ignored.
	 */
	public static ResultRow getOneRow(long accountId) throws PersistenceException
	{
		SelectOrphanedItems q = new SelectOrphanedItems(accountId);
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		// The SQL has no ORDER BY, so the row returned is whichever one the database yields first.
		q.executeStatement(readUncommitted, false);
		// Null when every mapping for the account has a matching timestamp.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException
	{
		// Installed before execution and reset in finally, so an exception from executeStatement
		// cannot leave the migration executor as this thread's default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedItems q = new SelectOrphanedItems(accountId);
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The read happens after the reset; only the execution used the migration executor.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	/**
	 * Convenience method to get the array.
	 */
	public static ResultRow[] getArray(long accountId) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(accountId);
		// Zero orphaned mappings give an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Convenience method to get the ArrayList.
	 */
	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException
	{
		SelectOrphanedItems q = new SelectOrphanedItems(accountId);
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		q.executeStatement(readUncommitted, false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		// Uses the account ID given to the constructor; call it before nextRow or getResults.
		executeStatement(readUncommitted, false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedItems q = new SelectOrphanedItems(accountId);
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * Final, so one query object always serves the account it was built for.
	 */
	private final long m_accountId;

	public SelectOrphanedItems(long accountId)
	{
		m_accountId = accountId;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Placeholder 1 filters the outer ts_record_mapping rows and placeholder 2 the
		// ts_gud_timestamp subquery; binding the same ID to both keeps each mapping checked only
		// against its own account's timestamps.
		statement.setLong(1,m_accountId);
		statement.setLong(2,m_accountId);
	}

	/**
	 * Convenience method to iterate through all the rows returned
	 * by the query.
	 */
	public ResultRow nextRow()
	{
		if (null == s_it) {
			// Built from the current results on the first call; later calls keep advancing it.
			s_it = getResults().iterator();
		}

		if (false == s_it.hasNext()) {
			// Null ends iteration, and is the first answer when the account has no orphaned
			// mappings.
			return null;
		}

		return (ResultRow) s_it.next();
	}

}

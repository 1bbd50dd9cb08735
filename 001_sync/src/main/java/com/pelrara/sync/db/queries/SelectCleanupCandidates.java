/*
 * Finds sync timestamp records whose sync time lies above zero and below a caller-given cutoff,
 * skipping two fixed device names, and returns them as ResultRow objects. Each static helper
 * builds a fresh instance holding the cutoff and runs the inherited executeStatement, which binds
 * the cutoff through setParameters and turns result rows into ResultRow objects through
 * buildResultRowObject. The helper then reads either the first row through nextRow or the whole
 * list through getResults. The EnterpriseMigration variants install a different statement executor
 * as the thread default, and only while the statement runs.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectCleanupCandidates extends AbstractListSelectStatement<SelectCleanupCandidates.ResultRow>
{
	/**
	 * Both bounds are strict and the one placeholder is the cutoff: with a cutoff of 1000, a row
	 * at 999 is selected while rows at 0 or 1000 are not. Rows with a NULL device name also drop
	 * out, since a <> comparison with NULL is never true in SQL.
	 */
	private final static String s_SQL = "SELECT TS_ACCOUNT_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD FROM ts_sync_timestamp WHERE(TS_TIME_SYNC_IN_GUD>0 AND TS_TIME_SYNC_IN_GUD<? AND TS_DEVICE_NAME<>'Intera'AND TS_DEVICE_NAME<>'primesync')";

	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_account_id,ts_device_name,ts_device_description,ts_time_sync_in_gud from @tab(ts_sync_timestamp)"
					+ "where(ts_time_sync_in_gud>0 AND ts_time_sync_in_gud<? AND ts_device_name<>@Intera()"
					+ "AND ts_device_name<>@primesync())");

	
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Created on the first nextRow call and advanced by later calls, so one instance hands out its
	 * rows one at a time.
	 */
	private Iterator<ResultRow> s_it = null;
	private final long m_expireTime;

	public final static class ResultRow implements Cloneable
	{
		public long accountid;
		public String deviceName;
		public String deviceDescription;
		public long timeSyncInGud;

		@Override
		public String toString()
		{
			return "accountid=" + accountid + "\ndeviceName=" + deviceName + "\ndeviceDescription=" + deviceDescription + "\ntimeSyncInGud=" + timeSyncInGud;
		}

		/**
		 * ResultRow implements Cloneable, so Object.clone returns a shallow field-by-field copy
		 * here and the catch branch is not reached.
		 */
		public ResultRow copy()
		{
			try
			{
				return (ResultRow) this.clone();
			}
			catch (CloneNotSupportedException ce)
			{
				return null;
			}
		}
	};

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		// The row is allocated before this check, but a null ResultSet still yields null rather
		// than an empty row.
		if (null == rs)
		{
			return null;
		}
		
		// Column indexes follow the SELECT list order; JDBC getLong gives 0 for an SQL NULL and
		// getString gives null.
		rrow.accountid = rs.getLong(1);
		rrow.deviceName = rs.getString(2);
		rrow.deviceDescription = rs.getString(3);
		rrow.timeSyncInGud = rs.getLong(4);
		
		return rrow;
	}
	
	public static ResultRow getOneRow(long expireTime) throws PersistenceException
	{
		SelectCleanupCandidates q = new SelectCleanupCandidates(expireTime);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

		// The instance is new, so this is the first matching record, or null when none qualifies.
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration(long expireTime) throws PersistenceException
	{
	
		// Set before the try and reset in the finally, so the thread's default executor is
		// restored even when executeStatement throws; the row is read after the reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCleanupCandidates q = new SelectCleanupCandidates(expireTime);
		
		try{
			
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally{
		StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray(long expireTime) throws PersistenceException
	{

		List<ResultRow> v = getArrayList(expireTime);
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList(long expireTime) throws PersistenceException
	{
		SelectCleanupCandidates q = new SelectCleanupCandidates(expireTime);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration(long expireTime) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectCleanupCandidates q = new SelectCleanupCandidates(expireTime);
		
		try{
		
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}finally{
		StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return q.getResults();
	}

	public SelectCleanupCandidates(long expireTime)
	{
		m_expireTime = expireTime;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setLong(1, m_expireTime);
	}

	/**
	 * Returns null once the results are used up, and on every call after that.
	 */
	public ResultRow nextRow()
	{
		if(s_it == null)
		{
			s_it = getResults().iterator();
		}
		if(!s_it.hasNext())
		{
			return null;
		}
		return s_it.next();
	}
}

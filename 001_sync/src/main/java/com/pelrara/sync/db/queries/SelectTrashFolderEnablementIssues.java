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

/**
 * Lists account and device pairs, with login and device name, matching the TS_CACHE1=5 and
 * device-type conditions in s_SQL; rows can repeat when several mappings match.
 */
public final class SelectTrashFolderEnablementIssues
    extends AbstractListSelectStatement<SelectTrashFolderEnablementIssues.ResultRow>
{
	/**
	 * The OR joins two cases: an unmapped device record whose sync time equals the GUD mod time,
	 * or a change level below 3 on generic device types 700, 1600 or 1700. Only devices with a
	 * positive sync count are included.
	 */
	private static final String s_SQL="SELECT M.TS_ACCOUNT_ID,M.TS_DEVICE_ID,A.LOGIN_NAME,S.TS_DEVICE_NAME FROM account  A ,ts_record_mapping  M ,ts_gud_timestamp  T ,ts_sync_timestamp  S WHERE(T.TS_CACHE1=5)AND(((M.TS_DEVICE_RECORD_ID IS NULL)AND(0<M.TS_TIME_SYNC_IN_DEVICE)AND(T.TS_MOD_TIME_IN_GUD=M.TS_TIME_SYNC_IN_DEVICE))OR((M.TS_CHANGE_DATA<3)AND((S.TS_DEVICE_TYPE_GENERIC=700)OR(S.TS_DEVICE_TYPE_GENERIC=1600)OR(S.TS_DEVICE_TYPE_GENERIC=1700))))AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_ACCOUNT_ID=A.ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID AND M.TS_DEVICE_ID=S.TS_DEVICE_ID AND 0<S.TS_SYNC_COUNT";
	@Override public String getSqlString() { return s_SQL; }
	/**
	 * Holds a row structure that results from running the query
	 *
	 */
	public static final class ResultRow implements Cloneable
	{
		/**
		 * TS_ACCOUNT_ID<br>JdbcType=long
		 */
		public long accountId;
		/**
		 * TS_DEVICE_ID<br>JdbcType=long
		 */
		public long tsDeviceId;
		/**
		 * LOGIN_NAME<br>JdbcType=String
		 */
		public String loginName;
		/**
		 * TS_DEVICE_NAME<br>JdbcType=String
		 */
		public String deviceName;

		/**
		 * ResultRow toString functions simply prints all columns
		 */
		@Override
		public String toString()
		{
			return "accountId=" + accountId + "\ntsDeviceId=" + tsDeviceId + "\nloginName=" + loginName + "\ndeviceName=" + deviceName;
		}
		public ResultRow copy()
        {
            // Every field is a primitive or a String, so the shallow clone gives an independent
            // row.
            try { return (ResultRow)this.clone(); } catch (CloneNotSupportedException e) { return null; }
        } 
	}
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		final ResultRow rrow = new ResultRow();
		// A null ResultSet gives null, not a row with default values.
		if(null==rs)
			return null;
		// The column order 1 to 4 must follow the select list in s_SQL; getLong returns 0 for a
		// SQL NULL id.
		rrow.accountId = rs.getLong(1);
		rrow.tsDeviceId = rs.getLong(2);
		rrow.loginName = rs.getString(3);
		rrow.deviceName = rs.getString(4);
		return rrow;
	}
	/**
	 * Returns the first row produced by the query, null if there is no row
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow - the first row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow() throws PersistenceException
	{
		final SelectTrashFolderEnablementIssues q = new SelectTrashFolderEnablementIssues();
		// getOneRow still fetches every matching row and returns only the first, in whatever order
		// the database gives since the SQL has no ORDER BY.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
	/**
	 * Returns the first row produced by the query, null if there is no row
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * Uses db migration driver
	 * @return ResultRow - the first row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		// Thread-default executor swap; the finally block restores the default even if execution
		// throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTrashFolderEnablementIssues q = new SelectTrashFolderEnablementIssues();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow[]
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		final List<ResultRow> v = getArrayList();
		// Passing a presized array lets toArray fill it directly; an empty result gives a
		// zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return List&lt;ResultRow&gt;
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		final SelectTrashFolderEnablementIssues q = new SelectTrashFolderEnablementIssues();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	public SelectTrashFolderEnablementIssues() {}
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * Uses db migration driver
	 * @return List&lt;ResultRow&gt;
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTrashFolderEnablementIssues q = new SelectTrashFolderEnablementIssues();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {}

	/**
	 * Cursor state lives per instance, so a nested getOneRow on another instance leaves this
	 * iteration untouched.
	 */
	private Iterator<ResultRow> s_it = null;
	/**
	 * Returns the next row in an iteration, returns null when there is no next row
	 * First call assigns iterator, call before using nested getOneRow()!!!
	 * @return ResultRow, null if no more elements
	 */
	public ResultRow nextRow()
	{
		if(s_it==null)
			s_it = getResults().iterator(); //Just in case
		if(!s_it.hasNext())
			return null;
		return s_it.next();
	}
	
	/**
	 * Table name parsed from the table-tagged sql string
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select m.ts_account_id,m.ts_device_id,a.login_name,s.ts_device_name from @tab(account;a),@tab(ts_record_mapping;m),@tab(ts_gud_timestamp;t),@tab(ts_sync_timestamp;s)where(T.TS_CACHE1=5)AND(((M.TS_DEVICE_RECORD_ID IS NULL)AND(0<M.TS_TIME_SYNC_IN_DEVICE)AND(T.TS_MOD_TIME_IN_GUD=M.TS_TIME_SYNC_IN_DEVICE))OR((M.TS_CHANGE_DATA<3)AND((S.TS_DEVICE_TYPE_GENERIC=700)OR(S.TS_DEVICE_TYPE_GENERIC=1600)OR(S.TS_DEVICE_TYPE_GENERIC=1700))))AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_ACCOUNT_ID=A.ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID and M.TS_DEVICE_ID=S.TS_DEVICE_ID and 0<S.TS_SYNC_COUNT");
	//timestamp columns=0
}

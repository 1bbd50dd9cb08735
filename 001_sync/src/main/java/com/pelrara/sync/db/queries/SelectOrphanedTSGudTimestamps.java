package com.pelrara.sync.db.queries;

import java.sql.SQLException;

/**
 * For one account, lists timestamp records that have no mapping row in that same account.
 */
public final class SelectOrphanedTSGudTimestamps extends com.pelrara.sync.db.AbstractListSelectStatement<SelectOrphanedTSGudTimestamps.ResultRow>
 {
	
	/**
	 * Both placeholders take the account id. For example, if account 7 has timestamps for records
	 * 1, 2 and 3 and a mapping only for 2, rows 1 and 3 come back. NOT EXISTS is unaffected by
	 * NULLs in the subquery, unlike NOT IN.
	 */
	private static final String s_SQL="SELECT TS_GUD_RECORD_ID,TS_LOGICAL_DEL FROM ts_gud_timestamp  A WHERE TS_ACCOUNT_ID=? AND NOT EXISTS(SELECT 1 FROM ts_record_mapping  B WHERE B.TS_ACCOUNT_ID=? AND B.TS_GUD_RECORD_ID=A.TS_GUD_RECORD_ID)";
	private static final String tableName=com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select TS_GUD_RECORD_ID,TS_LOGICAL_DEL from @tab(ts_gud_timestamp;a)where TS_ACCOUNT_ID=? and not exists(select 1 from @tab(ts_record_mapping;b)where b.TS_ACCOUNT_ID=? and b.TS_GUD_RECORD_ID=a.TS_GUD_RECORD_ID)");
	
	
	@Override
    public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Cursor for nextRow. It is created on first use and never reset, so one instance walks its
	 * results only once.
	 */
	private java.util.Iterator<ResultRow> s_it=null;

	/**
	 * Object for storing the result of SelectOrphanedTSGudTimestamps.
	 **/
	public static final class ResultRow implements Cloneable
	{
		/**
		 * The "TS_GUD_RECORD_ID" Column Value.
		 **/
		public long tsGudRecordId;

		/**
		 * The "TS_LOGICAL_DEL" Column Value.
		 **/
		public long tsLogicalDel;
		@Override
		public String toString()
		{
			return "tsGudRecordId="+tsGudRecordId+"\n"+"tsLogicalDel="+tsLogicalDel;
		}
		public ResultRow copy()
		{
			try {
				// The clone is shallow, but both fields are primitives, so the copy is fully
				// independent.
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e)
			{
				// Unreachable in practice, because this class implements Cloneable.
				return null;//should never reach here
			}
		}
	}

	@Override
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs)
		throws SQLException
    {
		// The row is allocated before the null check, so a null ResultSet gives null and not an
		// empty row.
		ResultRow rrow = new ResultRow();
		if(null==rs)
			return null;
		// Columns are read by position and must match the SELECT order: record id first, then the
		// logical delete value.
		rrow.tsGudRecordId = rs.getLong(1);
		// getLong yields 0 for an SQL NULL, so a NULL flag cannot be told apart from a stored 0.
		rrow.tsLogicalDel = rs.getLong(2);
		return rrow;
	}

	/**
	 * Returns the first row of the list returned from a call to SelectOrphanedTSGudTimestamps(....).
	 *
	 * <p> Returns null if no rows are returned from SelectOrphanedTSGudTimestamps(....).
	 **/
	public static ResultRow getOneRow(long accountId)
			throws com.pelrara.sync.db.PersistenceException
	{
		SelectOrphanedTSGudTimestamps q = new SelectOrphanedTSGudTimestamps(accountId);
		q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Only the first row is returned and any later rows are dropped. Row order is not fixed
		// because the SQL has no ORDER BY.
		return q.nextRow();
	}

	/**
	 * Returns the first row of the list returned from a call to SelectOrphanedTSGudTimestamps(....)
	 *
	 * <p> Uses the 'EnterpriseMigrationStatementExecutor' as statement executer.
	 *
	 * <p> Returns null if no rows are returned from SelectOrphanedTSGudTimestamps(....).
	 **/
	public static ResultRow getOneRowEnterpriseMigration(long accountId)
		throws com.pelrara.sync.db.PersistenceException
	{
		// The executor override is per thread, so it must be reset on every path or later
		// statements on this thread would still use it.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		SelectOrphanedTSGudTimestamps q = new SelectOrphanedTSGudTimestamps(accountId);
		try {
			q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			// Runs even when executeStatement throws, so the thread default is always restored
			// before rows are read.
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Gets the values returned by the execution of SelectOrphanedTSGudTimestamps(....) as a Java array.
	 **/
	public static ResultRow[] getArray(long accountId)
			throws com.pelrara.sync.db.PersistenceException
	{
		java.util.List<ResultRow> v = getArrayList(accountId);
		// An empty result gives a zero-length array, never null.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Gets the values returned by the execution of SelectOrphanedTSGudTimestamps(....) as a Java List.
	 **/
	public static java.util.List<ResultRow> getArrayList(long accountId)
			throws com.pelrara.sync.db.PersistenceException
	{
		SelectOrphanedTSGudTimestamps q = new SelectOrphanedTSGudTimestamps(accountId);
		q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute()
		throws com.pelrara.sync.db.PersistenceException
	{
		this.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	/**
	 * Gets the values returned by the execution of SelectOrphanedTSGudTimestamps(....) as a Java List.
	 *
	 * <p> Uses the 'EnterpriseMigrationStatementExecutor' as statement executer.
	 **/
	public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long accountId)
			throws com.pelrara.sync.db.PersistenceException
	{
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		SelectOrphanedTSGudTimestamps q = new SelectOrphanedTSGudTimestamps(accountId);
		try {
			q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	
	/**
	 * Fixed at construction, so every execution of one instance queries the same account.
	 */
	private final long m_accountId;

	public SelectOrphanedTSGudTimestamps(long accountId)
	{
		m_accountId = accountId;
	}

	@Override
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException{
		// Index 1 binds the outer TS_ACCOUNT_ID filter.
		statement.setLong(1, m_accountId);
		// Index 2 binds the subquery filter. It must be the same id, or mappings from another
		// account would hide orphans.
		statement.setLong(2, m_accountId);
	}

	/**
	 * Gets the next row from the list returned by this statement.
	 *
	 * @return the next row from the list, or null if no rows are available
	 */
	public ResultRow nextRow() {
		// Lazy start lets nextRow be called repeatedly on one instance, with each call advancing
		// by one row.
		if(s_it==null) {
			s_it=getResults().iterator();
		}
		if(!s_it.hasNext()) {
			// Null means the rows are used up, both on the first call for an empty result and
			// after the last row.
			return null;
		}
		return s_it.next();
	}

}

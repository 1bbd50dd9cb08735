package com.pelrara.sync.db.queries;

import java.sql.SQLException;

/**
 * Lists each account id that still has replicas rows but no longer has a row in account.
 */
public final class SelectOrphanedReplicas extends com.pelrara.sync.db.AbstractListSelectStatement<SelectOrphanedReplicas.ResultRow>
 {
	
	/**
	 * DISTINCT reports an account once per replicas set. By SQL rules, NOT IN finds nothing if any
	 * account.ACCOUNT_ID is NULL.
	 */
	private static final String s_SQL="SELECT DISTINCT ACCOUNT_ID FROM replicas WHERE ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
	private static final String tableName=com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL("select DISTINCT ACCOUNT_ID from @tab(REPLICAS)where ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");
	
	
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
	 * Object for storing the result of SelectOrphanedReplicas.
	 **/
	public static final class ResultRow implements Cloneable
	{
		/**
		 * The "ACCOUNT_ID" Column Value.
		 **/
		public long accountId;
		@Override
		public String toString()
		{
			return "accountId="+accountId;
		}
		public ResultRow copy()
		{
			try {
				// The clone is shallow, but the only field is a primitive, so the copy is fully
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
		// getLong yields 0 for an SQL NULL, so a NULL id would look like account 0.
		rrow.accountId = rs.getLong(1);
		return rrow;
	}

	/**
	 * Returns the first row of the list returned from a call to SelectOrphanedReplicas(....).
	 *
	 * <p> Returns null if no rows are returned from SelectOrphanedReplicas(....).
	 **/
	public static ResultRow getOneRow()
			throws com.pelrara.sync.db.PersistenceException
	{
		SelectOrphanedReplicas q = new SelectOrphanedReplicas();
		q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Only the first row is returned and any later rows are dropped. Row order is not fixed
		// because the SQL has no ORDER BY.
		return q.nextRow();
	}

	/**
	 * Returns the first row of the list returned from a call to SelectOrphanedReplicas(....)
	 *
	 * <p> Uses the 'EnterpriseMigrationStatementExecutor' as statement executer.
	 *
	 * <p> Returns null if no rows are returned from SelectOrphanedReplicas(....).
	 **/
	public static ResultRow getOneRowEnterpriseMigration()
		throws com.pelrara.sync.db.PersistenceException
	{
		// The executor override is per thread, so it must be reset on every path or later
		// statements on this thread would still use it.
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		SelectOrphanedReplicas q = new SelectOrphanedReplicas();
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
	 * Gets the values returned by the execution of SelectOrphanedReplicas(....) as a Java array.
	 **/
	public static ResultRow[] getArray()
			throws com.pelrara.sync.db.PersistenceException
	{
		java.util.List<ResultRow> v = getArrayList();
		// An empty result gives a zero-length array, never null.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Gets the values returned by the execution of SelectOrphanedReplicas(....) as a Java List.
	 **/
	public static java.util.List<ResultRow> getArrayList()
			throws com.pelrara.sync.db.PersistenceException
	{
		SelectOrphanedReplicas q = new SelectOrphanedReplicas();
		q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute()
		throws com.pelrara.sync.db.PersistenceException
	{
		this.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	/**
	 * Gets the values returned by the execution of SelectOrphanedReplicas(....) as a Java List.
	 *
	 * <p> Uses the 'EnterpriseMigrationStatementExecutor' as statement executer.
	 **/
	public static java.util.List<ResultRow> getArrayListEnterpriseMigration()
			throws com.pelrara.sync.db.PersistenceException
	{
		com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new com.pelrara.sync.db.EnterpriseMigrationStatementExecutor());
		SelectOrphanedReplicas q = new SelectOrphanedReplicas();
		try {
			q.executeStatement(com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	
	@Override
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException{}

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

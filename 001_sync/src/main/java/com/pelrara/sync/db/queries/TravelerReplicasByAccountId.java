package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Get all TRAVELERREPLICAS records for given ACCOUNT_ID.
 */
public final class TravelerReplicasByAccountId extends AbstractListSelectStatement<TravelerReplicasByAccountId.ResultRow>
{
	/**
	 * The single ? is bound by setParameters to m_accountId; adding a placeholder here means
	 * adding a matching bind there, in the same order.
	 */
	private static final String s_SQL = "SELECT SERVER_ID,ACCOUNT_ID,REPLICA_ID FROM travelerreplicas WHERE ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select SERVER_ID,ACCOUNT_ID,REPLICA_ID from @tab(TRAVELERREPLICAS)where ACCOUNT_ID=?");
	public String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Result row from this statement
	 */
	public static final class ResultRow extends TravelerReplicaInfo
	{
		/**
		 * no members of its own
		 */
	}

	/** 
	 * @return ResultRow set from ResultSet at current cursor position
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		// The row is built before the null check, so a null ResultSet still yields null and never
		// a partly filled row.
		ResultRow rrow = new ResultRow();
		if (null == rs)
			return null;
		// Column numbers follow the SELECT list order SERVER_ID, ACCOUNT_ID, REPLICA_ID;
		// reordering the SQL needs the same change here.
		rrow.serverId = rs.getLong(1);// one based
		rrow.accountId = rs.getLong(2);// one based
		rrow.replicaId = rs.getString(3);// one based
		return rrow;
	}

	/**
	* @return the first record found or null if no records found
	*/
	public static ResultRow getOneRow(long accountId) throws PersistenceException
	{
		TravelerReplicasByAccountId q = new TravelerReplicasByAccountId(accountId);
		// The second argument is false here, while the full-table and per-user deletes pass true;
		// the auto-commit flag comes from configuration.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	* @return the first record found or null if no records found
	*/
	public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException
	{
		// The executor is set per thread and must be reset in finally, or later statements on this
		// thread would keep using the migration executor after an exception.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasByAccountId q = new TravelerReplicasByAccountId(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} 
		finally 
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// nextRow runs after the reset because it only reads results already fetched.
		return q.nextRow();
	}

	/**
	 * @return an array of ResultRow objects read for this statement, empty if no records found
	 */
	public static ResultRow[] getArray(long accountId) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(accountId);
		// Sizing the array from the list gives an exact fit, so an empty result gives a
		// zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * @return a list of ResultRow objects read for this statement
	 */
	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException
	{
		TravelerReplicasByAccountId q = new TravelerReplicasByAccountId(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	/**
	 * Executes this statement.
	 */
	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	/**
	 * @return a list of ResultRow objects read for this statement
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasByAccountId q = new TravelerReplicasByAccountId(accountId);
		try 
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} 
		finally 
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	/**
	 * Per-instance cursor over getResults; it is created lazily and never rewound, so each
	 * instance yields its rows once.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	/**
	 * Constructor for statement  
	 */
	public TravelerReplicasByAccountId(long accountId)
	{
		 m_accountId = accountId;
	}
	
	/** 
	 * set the parms in the statement.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
	/** 
	 * @return the next row of the results (iterator created on first call), or null when none are left
	 */
	public ResultRow nextRow() {
		// The iterator is built on first use, so nextRow must follow executeStatement or it walks
		// whatever getResults holds before execution.
		if (s_it==null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}

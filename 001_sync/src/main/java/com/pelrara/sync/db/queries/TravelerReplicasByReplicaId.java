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
 * Get all TRAVELERREPLICAS records for given REPLICA_ID.
 */
public final class TravelerReplicasByReplicaId extends AbstractListSelectStatement<TravelerReplicasByReplicaId.ResultRow>
{
	/**
	 * The DB2, SQL Server and MySQL texts are identical; only the Cloudscape variant differs.
	 */
	private static final String s_SQLDB2 = "SELECT SERVER_ID,ACCOUNT_ID,REPLICA_ID FROM travelerreplicas WHERE REPLICA_ID=?";
	private static final String s_SQLServer = "SELECT SERVER_ID,ACCOUNT_ID,REPLICA_ID FROM travelerreplicas WHERE REPLICA_ID=?";
	//derby use of index 
	private static final String s_SQLCloudscape = "SELECT SERVER_ID,ACCOUNT_ID,REPLICA_ID FROM travelerreplicas  --DERBY-PROPERTIES index=IDX_TRAVELERREPLICAS_1 \r WHERE REPLICA_ID=?";
	private static final String s_MySQL = "SELECT SERVER_ID,ACCOUNT_ID,REPLICA_ID FROM travelerreplicas WHERE REPLICA_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select SERVER_ID,ACCOUNT_ID,REPLICA_ID from @tab(TRAVELERREPLICAS)@derbyindex(IDX_TRAVELERREPLICAS_1)where REPLICA_ID=?");
	public String getSqlString() {
        // The SQL Server and MySQL checks come first, so the Cloudscape hint is used only when
        // neither matches; anything unmatched falls back to the DB2 text.
        if ( isSQLServer()) {
            return s_SQLServer;
        } else if (isMySQL()) {
			return s_MySQL;
		} else if (isCloudscape())
			return s_SQLCloudscape;
        else {
            return s_SQLDB2;
        }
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
		// Column numbers follow the SELECT list order SERVER_ID, ACCOUNT_ID, REPLICA_ID.
		rrow.serverId = rs.getLong(1);// one based
		rrow.accountId = rs.getLong(2);// one based
		rrow.replicaId = rs.getString(3);// one based
		return rrow;
	}

	/**
	* @return the first record found or null if no records found
	*/
	public static ResultRow getOneRow(String replicaId ) throws PersistenceException
	{
		TravelerReplicasByReplicaId q = new TravelerReplicasByReplicaId(replicaId );
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	* @return the first record found or null if no records found
	*/
	public static ResultRow getOneRowEnterpriseMigration(String replicaId ) throws PersistenceException
	{
		// The executor is set per thread and always reset in finally, so a failing query does not
		// leave this thread on the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasByReplicaId q = new TravelerReplicasByReplicaId(replicaId );
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} 
		finally 
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * @return an array of ResultRow objects read for this statement, empty if no records found
	 */
	public static ResultRow[] getArray(String replicaId ) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(replicaId );
		// Sizing the array from the list gives an exact fit; no match gives a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * @return a list of ResultRow objects read for this statement
	 */
	public static List<ResultRow> getArrayList(String replicaId ) throws PersistenceException
	{
		TravelerReplicasByReplicaId q = new TravelerReplicasByReplicaId(replicaId );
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
	public static List<ResultRow> getArrayListEnterpriseMigration(String replicaId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		TravelerReplicasByReplicaId q = new TravelerReplicasByReplicaId(replicaId);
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
	 * Per-instance cursor used by nextRow; it is built lazily on first call and not reset
	 * afterwards.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	/**
	 * Constructor for statement  
	 */
	public TravelerReplicasByReplicaId(String replicaId)
	{
		 m_replicaId = replicaId;
	}
	
	/** 
	 * set the parms in the statement.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Binds the only placeholder, REPLICA_ID, which must stay at position 1 in every dialect's
		// SQL.
		statement.setString(1, m_replicaId);
	}

	private final String m_replicaId;
	/** 
	 * @return the next row of the results (iterator created on first call), or null when none are left
	 */
	public ResultRow nextRow() {
		// The iterator is built on first use, so call nextRow only after the statement has
		// executed.
		if (s_it==null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}

/*
 * Reads the folder sync timestamps stored for one account in ts_sync_timestamp_folder, one
 * ResultRow per row with a type ID and two time values. The account ID is fixed in the constructor
 * and bound as the single SQL parameter. Static helpers build a query, execute it through
 * executeStatement, and return the list, an array, or the first row. The MoveManager and
 * EnterpriseMigration variants set a thread-default StatementExecuter and reset it in a finally
 * block. Instances can be executed and then read with nextRow.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public final class MoveSelectTsSyncFolder extends AbstractListSelectStatement<MoveSelectTsSyncFolder.ResultRow>
{

	/**
	 * One placeholder for the account ID. There is no ORDER BY, so row order is whatever the
	 * database returns.
	 */
	private static final String s_SQL = "SELECT TS_TYPE_FIELD_ID,TS_LAST_SYNC_TIME,TS_LAST_SYNC_TIME_HR FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?"; 
	protected String getSqlString()
	{
		return s_SQL;
	}

	/**
	 * Lazily created iterator over getResults, kept between nextRow calls so each call advances
	 * one row.
	 */
	private java.util.Iterator<ResultRow> s_it = null;
	/**
	 * Account whose rows are selected. It is bound at index 1 on every execution of this instance.
	 */
	private final long m_accountId;

	/**
	 * One timestamp row. For values (3, 1000, 2000), toString prints type=3, lastSync=1000 and
	 * lastSyncHR=2000 on separate lines.
	 */
	public static final class ResultRow implements Cloneable 
	{
		public long type;
		public long lastSync;
		public long lastSyncHR;
		
		public ResultRow() {}
		
		public String toString() 
		{ 
		    return "type=" + type + "\nlastSync=" + lastSync + "\nlastSyncHR=" + lastSyncHR; 
		} 
		
		
	    /**
	     * Object.clone gives a shallow copy, which is enough because every field is a primitive
	     * long. The catch returns null.
	     */
	    public ResultRow copy()
	    {
	        try
	        {
	            return (ResultRow) this.clone();
	        }
	        catch (CloneNotSupportedException cnse)
	        {
	            return null;
	        }
	    }
	}

	/**
	 * Maps columns 1 to 3 by position onto type, lastSync and lastSyncHR. JDBC getLong returns 0
	 * for SQL NULL, so a missing timestamp reads as 0. A null result set yields null.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if (null == rs)
            return null;


		rrow.type = rs.getLong(1);
		rrow.lastSync = rs.getLong(2);
		rrow.lastSyncHR = rs.getLong(3);

        return rrow;		
	}

	/**
	 * Returns one row, or null if the account has no stored timestamps. Without ordering, which
	 * row comes first for an account with several types is not fixed.
	 */
	public static ResultRow getOneRow(long accountId) throws PersistenceException
	{
		MoveSelectTsSyncFolder q = new MoveSelectTsSyncFolder(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * Array form of getArrayList. An account with no rows gives a zero-length array.
	 */
	public static ResultRow[] getArray(long accountId) throws PersistenceException
	{
		final List<ResultRow> v = MoveSelectTsSyncFolder.getArrayList(accountId);

		final ResultRow[] result = v.toArray(new ResultRow[v.size()]);
		return result;
	}

	public static java.util.List<ResultRow> getArrayList(long accountId) throws PersistenceException
	{
		MoveSelectTsSyncFolder q = new MoveSelectTsSyncFolder(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();

	}

	/**
	 * @throws PersistenceException
	 */
	public void execute() throws PersistenceException
	{
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Executes with the MoveManager executer as the thread default and true as the first
	 * executeStatement argument. The finally resets it even when the exception is rethrown.
	 */
	public void executeMoveManager() throws PersistenceException
	{
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			this.executeStatement(true,false);
		}
		catch (PersistenceException pe)
		{
			throw pe;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 * Wraps getArrayList, so the configured NTS_DB_AUTO_COMMIT flag still applies. The thread
	 * default is reset before the list is copied into the array.
	 */
	public static ResultRow[] getArrayMoveManager(long accountId) throws PersistenceException
	{
		List<ResultRow> v = null;
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			v = MoveSelectTsSyncFolder.getArrayList(accountId);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		final ResultRow[] result = v.toArray(new ResultRow[v.size()]);
		return result;
	}

	/**
	 * Sets the executer before building the query and resets it in finally after execution, before
	 * the results are read.
	 */
	public static java.util.List<ResultRow> getArrayListMoveManager(long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectTsSyncFolder q = new MoveSelectTsSyncFolder(accountId);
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

	public static ResultRow getOneRowMoveManager(long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectTsSyncFolder q = new MoveSelectTsSyncFolder(accountId);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Same as executeMoveManager but with a new EnterpriseMigrationStatementExecutor for each
	 * call.
	 */
	public void executeEnterpriseMigration() throws PersistenceException
	{
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			this.executeStatement(true,false);
		}
		catch (PersistenceException pe)
		{
			throw pe;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static ResultRow[] getArrayEnterpriseMigration(long accountId) throws PersistenceException
	{
		List<ResultRow> v = null;
		try
		{
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = MoveSelectTsSyncFolder.getArrayList(accountId);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		final ResultRow[] result = (ResultRow[])v.toArray(new ResultRow[v.size()]);
		return result;
	}

	public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTsSyncFolder q = new MoveSelectTsSyncFolder(accountId);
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

	public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectTsSyncFolder q = new MoveSelectTsSyncFolder(accountId);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}


	/**
	 * Stores the account ID. Any long is accepted, and an ID with no rows simply produces empty
	 * results.
	 */
	public MoveSelectTsSyncFolder(long accountId)
	{
		m_accountId = accountId;
		
	}

	/**
	 * Binds m_accountId as a long at the only placeholder.
	 */
	protected void setParameters(PreparedStatement ps) throws SQLException
	{		
		ps.setLong(1, m_accountId);
	}

	/**
	 * Returns the account's rows in turn, then null. The iterator is created on first use, so call
	 * it after execution.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null)
		{
			s_it = this.getResults().iterator();
		}
		if (!s_it.hasNext()) 
			return null;

		return s_it.next();
	}

}

/*
 * Reads account rows whose FLAGS value passes one pair of tests, either a MOD check against a
 * divisor or an exact match, and turns each row into a ResultRow. Each static helper constructs a
 * query with the two values, runs it, and returns the first row, an array or a list. The
 * MoveManager and EnterpriseMigration forms set a thread default statement executor around the run
 * and reset it in finally. Callers that build an instance themselves call execute or a variant,
 * then read rows with nextRow.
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
import java.util.Iterator;

public final class MoveSelectAccountsInMoveState extends AbstractListSelectStatement<MoveSelectAccountsInMoveState.ResultRow> {
	/**
	 * flag1 is the divisor in MOD((FLAGS/?),2) and flag2 is the value FLAGS must equal; either
	 * test alone selects the row. For example, with flag2 set to 0, an account whose FLAGS is 0 is
	 * returned through the equality test, even though its MOD test gives 0.
	 */
	private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS FROM account WHERE MOD((FLAGS/?),2)<>0 OR FLAGS=?";

	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	/**
	 * Holds one account row. buildResultRowObject copies the values from the ResultSet by column
	 * index, so the column order in s_SQL must match those reads.
	 */
	public static final class ResultRow implements Cloneable
		{
		public long    retAccountId;
		public String loginName; 
		public long loginHash; 
		public long lastLogin; 
		public long failedLogin; 
		public String replicaID; 
		public long flags; 

		@Override
		public String toString()
			{
			return 
				"retAccountId="+retAccountId
				+"\nloginName="+loginName
				+"\nloginHash="+loginHash
				+"\nlastLogin="+lastLogin
				+"\nfailedLogin="+failedLogin
				+"\nreplicaID="+replicaID
				+"\nflags="+flags;
			}

		/**
		 * Shallow clone that is independent of the original, since its fields are primitives and
		 * immutable Strings. The catch is never entered.
		 */
		public ResultRow copy()
			{
			ResultRow ret = null;

			try
				{
				ret = (ResultRow)clone();
				}
			catch(CloneNotSupportedException cnse)
				{
				// not reached: ResultRow is Cloneable
				}

			return ret;
			}
		}
	/**
	 * Per-instance cursor that stays null until nextRow first runs. Each static helper makes a new
	 * instance, so its nextRow starts at the first row.
	 */
	private Iterator<MoveSelectAccountsInMoveState.ResultRow> s_it = null;
	private final long m_flag1;
	private final long m_flag2;

	@Override
	protected MoveSelectAccountsInMoveState.ResultRow buildResultRowObject(ResultSet rs) throws SQLException
		{
		// A null ResultSet returns null. Indices 1 to 7 follow the SELECT list of s_SQL.
		MoveSelectAccountsInMoveState.ResultRow rrow = new MoveSelectAccountsInMoveState.ResultRow();
		if(null == rs)
			{
			return null;
			}
		rrow.retAccountId = rs.getLong(1);
		rrow.loginName = rs.getString(2);
		rrow.loginHash = rs.getLong(3);
		rrow.lastLogin = rs.getLong(4);
		rrow.failedLogin = rs.getLong(5);
		rrow.replicaID = rs.getString(6);
		rrow.flags = rs.getLong(7);
		return rrow;
		}

	public static MoveSelectAccountsInMoveState.ResultRow getOneRow(long flag1, long flag2)
	throws PersistenceException
		{
		MoveSelectAccountsInMoveState q = 
			new MoveSelectAccountsInMoveState(flag1, flag2);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		
		// Only the first matching row is returned, and null comes back when the query finds none.
		return q.nextRow();
		}

	public static MoveSelectAccountsInMoveState.ResultRow[] getArray(long flag1, long flag2)
	throws PersistenceException
		{
		java.util.List<MoveSelectAccountsInMoveState.ResultRow> v = getArrayList(flag1, flag2);

		MoveSelectAccountsInMoveState.ResultRow ret[] = new MoveSelectAccountsInMoveState.ResultRow[v.size()];
		// toArray fills the presized array and returns it.
		return v.toArray(ret);
		}

	public static java.util.List<MoveSelectAccountsInMoveState.ResultRow> getArrayList(long flag1, long flag2)
	throws PersistenceException
		{
		MoveSelectAccountsInMoveState q = 
			new MoveSelectAccountsInMoveState(flag1, flag2);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		
		return q.getResults();
		}

	public void execute() throws PersistenceException
		{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}

	public void executeMoveManager() throws PersistenceException
		{
		try
			{
			// Installs the MoveManager executor for this thread only and runs with true in place
			// of the configured NTS_DB_AUTO_COMMIT value. The finally block resets the thread
			// default even if the statement fails.
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

			executeStatement(true, false);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}
		}

	public static MoveSelectAccountsInMoveState.ResultRow[] getArrayMoveManager(long flag1, long flag2)
	throws PersistenceException
		{
		java.util.List<MoveSelectAccountsInMoveState.ResultRow> v;
		try
			{
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

			// Reuses getArrayList, so the query runs while the MoveManager executor is current on
			// this thread.
			v = getArrayList(flag1, flag2);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}

		MoveSelectAccountsInMoveState.ResultRow ret[] = new MoveSelectAccountsInMoveState.ResultRow[v.size()];
		return v.toArray(ret);
		}

	public static java.util.List<MoveSelectAccountsInMoveState.ResultRow> getArrayListMoveManager(long flag1, long flag2)
	throws PersistenceException
		{
		// The executor is set before the try. The reset in finally runs after executeStatement
		// returns or throws, and getResults is read only afterwards.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

		MoveSelectAccountsInMoveState q = 
			new MoveSelectAccountsInMoveState(flag1, flag2);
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

	public static MoveSelectAccountsInMoveState.ResultRow getOneRowMoveManager(long flag1, long flag2	)
	throws PersistenceException
		{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

		MoveSelectAccountsInMoveState q = 
			new MoveSelectAccountsInMoveState(flag1, flag2);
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

	public void executeEnterpriseMigration() throws PersistenceException
		{
		try
			{
			// Each call constructs its own EnterpriseMigrationStatementExecutor; otherwise the
			// set, run and reset order matches executeMoveManager, including the fixed true
			// argument.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

			executeStatement(true, false);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}
		}

	public static MoveSelectAccountsInMoveState.ResultRow[] getArrayEnterpriseMigration(long flag1, long flag2)
	throws PersistenceException
		{
		java.util.List<MoveSelectAccountsInMoveState.ResultRow> v;
		try
			{
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

			v = getArrayList(flag1, flag2);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}

		MoveSelectAccountsInMoveState.ResultRow ret[] = new MoveSelectAccountsInMoveState.ResultRow[v.size()];
		return v.toArray(ret);
		}

	public static java.util.List<MoveSelectAccountsInMoveState.ResultRow> getArrayListEnterpriseMigration(long flag1, long flag2)
	throws PersistenceException
		{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		MoveSelectAccountsInMoveState q = 
			new MoveSelectAccountsInMoveState(flag1, flag2);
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

	public static MoveSelectAccountsInMoveState.ResultRow getOneRowEnterpriseMigration(long flag1, long flag2)
	throws PersistenceException
		{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		MoveSelectAccountsInMoveState q = 
			new MoveSelectAccountsInMoveState(flag1, flag2);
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

	public MoveSelectAccountsInMoveState(long flag1, long flag2)
		{
		super();
		m_flag1=flag1;
		m_flag2=flag2;
		}


	@Override
	protected void setParameters(PreparedStatement statement)
	throws SQLException
		{
		// Position 1 takes the divisor and position 2 the equality value, matching the placeholder
		// order in s_SQL.
		statement.setLong(1,m_flag1);
		statement.setLong(2,m_flag2);
		}

	public MoveSelectAccountsInMoveState.ResultRow nextRow()
		{
		if(s_it==null)
			{
			s_it = getResults().iterator();
			}

		// Once the iterator is exhausted, every call returns null.
		if(!s_it.hasNext()) return null;

		return s_it.next();
		}
	}

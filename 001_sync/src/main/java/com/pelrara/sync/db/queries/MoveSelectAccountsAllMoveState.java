/*
 * Reads account rows whose FLAGS value passes any of four tests, where each test pairs a divisor
 * with an exact value, and maps each row to a ResultRow. Each static helper builds one query
 * object, runs it, and returns the first row, an array or a list. The MoveManager and
 * EnterpriseMigration variants install a thread default statement executor before running and
 * reset it in a finally block, so the executor applies only to this thread for that call. A caller
 * can also construct a query, run it with execute or one of its variants, and then walk the rows
 * with nextRow.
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

public final class MoveSelectAccountsAllMoveState extends AbstractListSelectStatement<MoveSelectAccountsAllMoveState.ResultRow> {
	/**
	 * Placeholders come in four pairs. The first of each pair divides FLAGS, and the row passes if
	 * that quotient modulo 2 is nonzero. The second is compared with FLAGS for equality. A row
	 * with FLAGS 0 fails every MOD test, since 0 divided by any nonzero value is 0, so it matches
	 * only if one of the equality values is 0. setParameters binds by position, so reordering
	 * placeholders here changes which constructor argument feeds which test.
	 */
	private static final String s_SQL = "SELECT ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS FROM account WHERE MOD((FLAGS/?),2)<>0 OR FLAGS=? OR MOD((FLAGS/?),2)<>0 OR FLAGS=? OR MOD((FLAGS/?),2)<>0 OR FLAGS=? OR MOD((FLAGS/?),2)<>0 OR FLAGS=?";

	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	/**
	 * Holder for one selected row, with public fields that buildResultRowObject fills in SELECT
	 * column order.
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
		 * Returns a shallow clone. Every field is a primitive or an immutable String, so the copy
		 * shares no mutable state with the original. The catch cannot be reached, so the result is
		 * not null.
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
	 * Cursor over the results. It is created on the first nextRow call and kept per instance, so
	 * each later call continues where the previous one stopped.
	 */
	private Iterator<MoveSelectAccountsAllMoveState.ResultRow> s_it = null;
	/**
	 * The eight values in constructor order. setParameters binds the odd-numbered ones as divisors
	 * and the even-numbered ones as equality values.
	 */
	private final long m_flag1;
	private final long m_flag2;
	private final long m_flag3;
	private final long m_flag4;
	private final long m_flag5;
	private final long m_flag6;
	private final long m_flag7;
	private final long m_flag8;

	@Override
	protected MoveSelectAccountsAllMoveState.ResultRow buildResultRowObject(ResultSet rs) throws SQLException
		{
		// A null ResultSet yields null rather than an empty row. Otherwise columns are read by
		// index 1 to 7, matching the SELECT list, so adding or reordering columns in s_SQL must be
		// mirrored here.
		MoveSelectAccountsAllMoveState.ResultRow rrow = new MoveSelectAccountsAllMoveState.ResultRow();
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

	public static MoveSelectAccountsAllMoveState.ResultRow getOneRow(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		MoveSelectAccountsAllMoveState q = 
			new MoveSelectAccountsAllMoveState(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
		// The full query runs, but only the first row comes back through nextRow. The remaining
		// rows go out of reach with the query object, and null is returned when nothing matches.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		
		return q.nextRow();
		}

	public static MoveSelectAccountsAllMoveState.ResultRow[] getArray(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		java.util.List<MoveSelectAccountsAllMoveState.ResultRow> v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);

		// Sizing the array to the list lets toArray fill and return this same array instead of
		// allocating another.
		MoveSelectAccountsAllMoveState.ResultRow ret[] = new MoveSelectAccountsAllMoveState.ResultRow[v.size()];
		return v.toArray(ret);
		}

	public static java.util.List<MoveSelectAccountsAllMoveState.ResultRow> getArrayList(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		MoveSelectAccountsAllMoveState q = 
			new MoveSelectAccountsAllMoveState(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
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
			// The executor is installed for the current thread only and is always removed in
			// finally, so an exception from executeStatement does not leave later statements on
			// this thread routed through it. This path passes true where execute passes the
			// configured NTS_DB_AUTO_COMMIT value.
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

			executeStatement(true, false);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}
		}

	public static MoveSelectAccountsAllMoveState.ResultRow[] getArrayMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		java.util.List<MoveSelectAccountsAllMoveState.ResultRow> v;
		try
			{
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

			// getArrayList constructs and runs the query while the MoveManager executor is the
			// thread default, so the plain helper is reused here.
			v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}

		MoveSelectAccountsAllMoveState.ResultRow ret[] = new MoveSelectAccountsAllMoveState.ResultRow[v.size()];
		return v.toArray(ret);
		}

	public static java.util.List<MoveSelectAccountsAllMoveState.ResultRow> getArrayListMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		// Here the executor is set before the try and the query object is built outside it. The
		// reset still runs whether executeStatement returns or throws.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

		MoveSelectAccountsAllMoveState q = 
			new MoveSelectAccountsAllMoveState(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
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

	public static MoveSelectAccountsAllMoveState.ResultRow getOneRowMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8	)
	throws PersistenceException
		{
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());

		MoveSelectAccountsAllMoveState q = 
			new MoveSelectAccountsAllMoveState(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
		try
			{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}		
		
		// The first row is taken after the executor has been reset. Null means no account matched.
		return q.nextRow();
		}

	public void executeEnterpriseMigration() throws PersistenceException
		{
		try
			{
			// A new EnterpriseMigrationStatementExecutor is created on every call, whereas the
			// MoveManager variants obtain theirs from MoveManagerStatementExecuter.getExecuter.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

			executeStatement(true, false);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}
		}

	public static MoveSelectAccountsAllMoveState.ResultRow[] getArrayEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		java.util.List<MoveSelectAccountsAllMoveState.ResultRow> v;
		try
			{
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

			v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
			}
		finally
			{
			StatementExecuter.resetThreadDefaultStatementExecuter();
			}

		MoveSelectAccountsAllMoveState.ResultRow ret[] = new MoveSelectAccountsAllMoveState.ResultRow[v.size()];
		return v.toArray(ret);
		}

	public static java.util.List<MoveSelectAccountsAllMoveState.ResultRow> getArrayListEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		MoveSelectAccountsAllMoveState q = 
			new MoveSelectAccountsAllMoveState(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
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

	public static MoveSelectAccountsAllMoveState.ResultRow getOneRowEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
	throws PersistenceException
		{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		MoveSelectAccountsAllMoveState q = 
			new MoveSelectAccountsAllMoveState(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8);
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

	public MoveSelectAccountsAllMoveState(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8)
		{
		super();
		m_flag1=flag1;
		m_flag2=flag2;
		m_flag3=flag3;
		m_flag4=flag4;
		m_flag5=flag5;
		m_flag6=flag6;
		m_flag7=flag7;
		m_flag8=flag8;
		}

	@Override
	protected void setParameters(PreparedStatement statement)
	throws SQLException
		{
		// Binding order follows the placeholders in s_SQL: flag1 and flag2 form the first divisor
		// and equality pair, flag3 and flag4 the second, and so on up to flag8.
		statement.setLong(1,m_flag1);
		statement.setLong(2,m_flag2);
		statement.setLong(3,m_flag3);
		statement.setLong(4,m_flag4);
		statement.setLong(5,m_flag5);
		statement.setLong(6,m_flag6);
		statement.setLong(7,m_flag7);
		statement.setLong(8,m_flag8);
		}

	public MoveSelectAccountsAllMoveState.ResultRow nextRow()
		{
		if(s_it==null)
			{
			s_it = getResults().iterator();
			}

		// Because hasNext is checked first, every call after the last row returns null instead of
		// throwing NoSuchElementException.
		if(!s_it.hasNext()) return null;

		return s_it.next();
		}
	}

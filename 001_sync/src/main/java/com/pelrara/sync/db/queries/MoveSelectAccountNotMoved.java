/*
 * Selects account rows whose FLAGS value passes four division tests and four exact-value
 * exclusions, capped at a row limit and sorted by ACCOUNT_ID on every dialect except Cloudscape.
 * getSqlString picks the dialect text and splices in the limit, setParameters binds the eight flag
 * values, and buildResultRowObject turns each result row into a ResultRow. The static helpers
 * build an instance, run executeStatement and hand back either the list from getResults or the
 * first row via nextRow. The MoveManager and EnterpriseMigration variants install a thread-default
 * statement executer for the run and reset it in a finally block.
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
import java.util.List;

public final class MoveSelectAccountNotMoved extends AbstractListSelectStatement<MoveSelectAccountNotMoved.ResultRow>
{


	/**
	 * Each MOD((FLAGS/?),2)<>1 keeps a row only when FLAGS divided by the bound value is even, and
	 * the FLAGS<>? after it drops one exact value. With whole-number division and a divisor of 4,
	 * FLAGS 12 gives 3 and is dropped, while FLAGS 8 gives 2 and stays.
	 */
	private static final String s_SQLDB2= "SELECT ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS FROM account WHERE MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " ORDER BY ACCOUNT_ID ASC fetch first ?ROWLIMIT rows only";
	private static final String s_SQLServer= "SELECT TOP(?ROWLIMIT) ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS FROM account WHERE MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " ORDER BY ACCOUNT_ID ASC ";
	/**
	 * The Cloudscape text has no ORDER BY, so the database decides which rows fall inside the
	 * limit.
	 */
	private static final String s_SQLCloudscape= "SELECT ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS FROM account WHERE MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " fetch first ?ROWLIMIT rows only";
	/**
	 * All four texts list the eight ? placeholders in the same order, so one setParameters binding
	 * serves every dialect.
	 */
	private static final String s_SQLDB2AS400= "SELECT ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS FROM account WHERE MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " AND MOD((FLAGS/" + "?" + "),2)<>1 AND FLAGS<>" + "?" + " ORDER BY ACCOUNT_ID ASC setMaxRows ?ROWLIMIT";

	/**
	 * ?ROWLIMIT is spliced into the text as a number rather than bound, so setParameters binds
	 * only the eight flag placeholders.
	 */
	private String replaceRowLimitParm(String sqlText){
		// For a row limit of 50, fetch first ?ROWLIMIT rows only becomes fetch first 50 rows only,
		// and TOP(?ROWLIMIT) becomes TOP(50).
		return sqlText.replace("?ROWLIMIT", String.valueOf(m_rowLimit));
	}

	@Override
	protected String getSqlString()
	{
		// SQL Server is checked first, then AS400 DB2. Anything else gets the Cloudscape text if
		// isCloudscape holds and the plain DB2 text otherwise.
		if (isSQLServer())
                {
                        return replaceRowLimitParm(s_SQLServer);
                }

                if(isAS400DB2())
                {
                        return replaceRowLimitParm(s_SQLDB2AS400);
                }

		return replaceRowLimitParm(isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
	}

	/**
	 * This is instance state despite its name. It is created from getResults on the first nextRow
	 * call and kept, so each later call advances through the same list.
	 */
	private Iterator<ResultRow> s_it = null;

	/**
	 * Odd-numbered flags are the divisors in the MOD tests and even-numbered ones are the excluded
	 * FLAGS values, following the order in which setParameters binds them.
	 */
	private final long m_flag1;
	private final long m_flag2;
	private final long m_flag3;
	private final long m_flag4;
	private final long m_flag5;
	private final long m_flag6;
	private final long m_flag7;
	private final long m_flag8;

	/**
	 * Written into the SQL text as decimal digits by replaceRowLimitParm and never bound as a
	 * parameter.
	 */
	private final int m_rowLimit;

	/**
	 * Holds the six columns read by buildResultRowObject. copy relies on Object.clone, which
	 * copies the fields shallowly, so both rows share the same String objects.
	 */
	public static final class ResultRow implements Cloneable
	{

		public long retAccountId;

		public String loginName;

		public long loginHash;

		public long lastLogin;

		public long failedLogin;

		public String replicaID;

		@Override
		public String toString()
		{
			return "retAccountId=" + retAccountId + "\nloginName=" + loginName + "\nloginHash=" + loginHash + "\nlastLogin=" + lastLogin + "\nfailedLogin=" + failedLogin + "\nreplicaID=" + replicaID;
		}

		public ResultRow copy()
		{
			try {
				return (ResultRow) this.clone();
			}
			catch (CloneNotSupportedException ex) {
				return null; // will not happen
			}
		}

	}

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		// The row object is allocated before the null check, but a null ResultSet still yields
		// null.
		if (null == rs)
			return null;
		// Columns are read by position, so this order must follow the SELECT list; FLAGS, the
		// seventh selected column, is not read.
		int col = 1;

		rrow.retAccountId 	= rs.getLong(col++);
		rrow.loginName 	= rs.getString(col++);
		rrow.loginHash 	= rs.getLong(col++);
		rrow.lastLogin 	= rs.getLong(col++);
		rrow.failedLogin 	= rs.getLong(col++);
		rrow.replicaID 	= rs.getString(col++);

		return rrow;
	}

	public static ResultRow getOneRow(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException
	{
		MoveSelectAccountNotMoved q = new MoveSelectAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		// Returns the first row of the result, or null when the query matched nothing.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow[] getArray(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException
	{
		// Builds the array from getArrayList, so an empty result gives an empty array.
		List<ResultRow> v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		return (v.toArray(new ResultRow[v.size()]));
	}

	public static List<ResultRow> getArrayList(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException
	{
		MoveSelectAccountNotMoved q = new MoveSelectAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
	// Runs with the auto-commit setting from Configuration and leaves the thread-default executer
	// unchanged.
	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public void executeMoveManager() throws PersistenceException {

		try {
			// Auto-commit is forced to true here rather than read from Configuration. The finally
			// reset keeps the MoveManager executer from staying installed on this thread if
			// executeStatement throws.
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			executeStatement(true, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	public static ResultRow[] getArrayMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException {

		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
			// The executer is set first so it is in place when getArrayList calls
			// executeStatement; the list is turned into an array only after the reset.
			v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (v.toArray(new ResultRow[v.size()]));
	}

	public static List<ResultRow> getArrayListMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException {
		// Here the executer is installed before the try, and getResults is called only after it
		// has been reset.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectAccountNotMoved q = new MoveSelectAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public static ResultRow getOneRowMoveManager(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		MoveSelectAccountNotMoved q = new MoveSelectAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 *  Executes the statement in Enterprise Migration mode.
	 *
	 *  @throws PersistenceException
	 */
	public void executeEnterpriseMigration() throws PersistenceException {

		try {
			// A new EnterpriseMigrationStatementExecutor is created on each call, whereas the
			// MoveManager variant obtains its executer from getExecuter.
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			executeStatement(true, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}

	/**
	 *  Returns an array of rows, retrieved by executing the statement in Enterprise Migration
	 *  mode.
	 *
	 *  @return an array of result rows
	 *  @throws PersistenceException
	 */
	public static ResultRow[] getArrayEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException {

		List<ResultRow> v;
		try {
			StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
			v = getArrayList(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return (v.toArray(new ResultRow[v.size()]));
	}

	/**
	 *  Returns an ArrayList of rows, retrieved by executing the statement in Enterprise Migration
	 *  mode.
	 *
	 *  @return an list of result rows
	 *  @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException {
		// Mirrors getArrayListMoveManager, with a fresh EnterpriseMigrationStatementExecutor in
		// place of the MoveManager executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectAccountNotMoved q = new MoveSelectAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 *  Executes the statement in Enterprise Migration mode, and returns one row from
	 *  the result set.
	 *
	 *  @return one result row
	 *  @throws PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MoveSelectAccountNotMoved q = new MoveSelectAccountNotMoved(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, rowLimit);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}


	/**
	 * Only stores the arguments; nothing reaches the database until an execute method or static
	 * helper runs executeStatement.
	 */
	public MoveSelectAccountNotMoved(long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, int rowLimit)
	{
		m_flag1 = flag1;
		m_flag2 = flag2;
		m_flag3 = flag3;
		m_flag4 = flag4;
		m_flag5 = flag5;
		m_flag6 = flag6;
		m_flag7 = flag7;
		m_flag8 = flag8;
		m_rowLimit = rowLimit;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Indexes 1 to 8 match the eight ? placeholders in the order they appear. ?ROWLIMIT has
		// already been replaced by then, so it takes no index.
		statement.setLong(1, m_flag1);
        	statement.setLong(2, m_flag2);
        	statement.setLong(3, m_flag3);
        	statement.setLong(4, m_flag4);
        	statement.setLong(5, m_flag5);
        	statement.setLong(6, m_flag6);
        	statement.setLong(7, m_flag7);
        	statement.setLong(8, m_flag8);
	}

	/**
	 * Walks the results in list order and returns null once they run out. It keeps returning null
	 * on later calls because the iterator is never recreated.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null)
			s_it = getResults().iterator();

		if (!s_it.hasNext())
			return null;

		return s_it.next();
	}

}

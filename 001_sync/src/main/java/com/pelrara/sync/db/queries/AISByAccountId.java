/*
 * Looks up graduated_sync rows by account and PIM type and returns TS_ACCOUNT_ID, PIM_TYPE,
 * GS_STATE and START_TIME as ResultRow objects derived from AISInfo. Each static helper builds a
 * query and runs executeStatement with the configured NTS_DB_AUTO_COMMIT flag. It then returns the
 * first row through nextRow, the list from getResults, or that list copied into an array. The
 * EnterpriseMigration variants set an EnterpriseMigrationStatementExecutor as the thread's default
 * only for the execution, and reset it in a finally block before the results are read.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.TSS.AdaptiveInitialSync.AISInfo;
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

public final class AISByAccountId extends AbstractListSelectStatement<AISByAccountId.ResultRow>
{
	private static final String s_SQL = "SELECT TS_ACCOUNT_ID,PIM_TYPE,GS_STATE,START_TIME FROM graduated_sync WHERE TS_ACCOUNT_ID=? AND PIM_TYPE=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_ACCOUNT_ID,PIM_TYPE,GS_STATE,START_TIME from @tab(GRADUATED_SYNC)where TS_ACCOUNT_ID=? and PIM_TYPE=?");

	private Iterator<ResultRow> s_it = null;
	private final long m_accountId;
	private final int m_pimType;

	public static final class ResultRow extends AISInfo {

	}

	/**
	 * All four SELECT columns are read by position, 1 to 4, into the row. The row object is built
	 * before the null check, but a null ResultSet still returns null.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null==rs)
			return null;

		rrow.accountId = rs.getLong( 1 );
		rrow.pimType = rs.getInt( 2 );
		rrow.aisState = rs.getInt( 3 );
		rrow.startTime = rs.getLong( 4 );
		return rrow;
	}

	public String getSqlString()
	{
		return s_SQL;
	}

	public static ResultRow getOneRow( long accountId, int pimType )
	throws PersistenceException {
		AISByAccountId q = new AISByAccountId(accountId, pimType);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		return q.nextRow();
	}
	
	
	/**
	 * use the special EnterpriseMigrationStatementExecuter for this statement
	 */
	public static ResultRow getOneRowEnterpriseMigration( long accountId, int pimType )
	throws PersistenceException {
		// The executor is set before the query object is built. The finally block resets the
		// thread default even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		AISByAccountId q = new AISByAccountId(accountId, pimType);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray( long accountId, int pimType )
	throws PersistenceException {
		List<ResultRow> v = getArrayList( accountId, pimType );
		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayList( long accountId, int pimType )
	throws PersistenceException {
		AISByAccountId q = new AISByAccountId(accountId, pimType);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		return q.getResults();
	}
    
	/**
	 * Runs the statement on an existing instance and returns nothing. The rows are then read
	 * through nextRow or getResults.
	 */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
	}

	/**
	 * use the special EnterpriseMigrationStatementExecuter for this statement
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration( long accountId, int pimType )
	throws PersistenceException 
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		AISByAccountId q = new AISByAccountId(accountId, pimType);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public AISByAccountId(long accountId, int pimType) 
	{
		super();
		m_accountId = accountId;
		m_pimType = pimType;
	}

	protected void setParameters(PreparedStatement statement)
	throws SQLException {
		// Bind order matches the WHERE clause: account id at 1, PIM type at 2.
		statement.setLong(	1, m_accountId);
		statement.setInt(	2, m_pimType);
	}

	/**
	 * The iterator is created on the first call and kept in the instance, so each call returns the
	 * next row. With two results, the calls return row one, then row two, then null.
	 */
	public ResultRow nextRow() {
		if (s_it == null)
			s_it = getResults().iterator();

		if ( !s_it.hasNext() )
			return null;

		return s_it.next();
	}
}

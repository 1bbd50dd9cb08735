/*
 * Reads PIM_TYPE, GS_STATE and START_TIME from every graduated_sync row of one account and turns
 * each row into a ResultRow, which is an AISInfo subtype. Each static helper builds a query and
 * runs it, passing the configured NTS_DB_AUTO_COMMIT flag as the first executeStatement argument.
 * It then returns the first row through nextRow or the whole list through getResults. The
 * EnterpriseMigration variants set an EnterpriseMigrationStatementExecutor as the thread default
 * only around executeStatement, and the results are read after the reset.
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

public final class AISAllByAccountId extends AbstractListSelectStatement<AISAllByAccountId.ResultRow>
{
	private static final String s_SQL = "SELECT PIM_TYPE,GS_STATE,START_TIME FROM graduated_sync WHERE TS_ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select PIM_TYPE,GS_STATE,START_TIME from @tab(GRADUATED_SYNC)where TS_ACCOUNT_ID=?");

	private Iterator<ResultRow> s_it = null;
	private final long m_accountId;

	public static final class ResultRow extends AISInfo {

	}

	/**
	 * The SELECT list has no account column, so only pimType, aisState and startTime are filled.
	 * Column indexes 1 to 3 follow the SELECT order, and a null ResultSet yields null instead of a
	 * row.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null==rs)
			return null;

		rrow.pimType = rs.getInt( 1 );
		rrow.aisState = rs.getInt( 2 );
		rrow.startTime = rs.getLong( 3 );
		return rrow;
	}

	public String getSqlString()
	{
		return s_SQL;
	}

	public static ResultRow getOneRow( long accountId )
	throws PersistenceException {
		AISAllByAccountId q = new AISAllByAccountId(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		// Only the first matching row is returned and any further rows are ignored. Null comes
		// back when the account has no rows.
		return q.nextRow();
	}
	
	
	/**
	 * use the special EnterpriseMigrationStatementExecuter for this statement
	 */
	public static ResultRow getOneRowEnterpriseMigration( long accountId )
	throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		AISAllByAccountId q = new AISAllByAccountId(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray( long accountId )
	throws PersistenceException {
		List<ResultRow> v = getArrayList( accountId );
		// The array is sized from the list, so three rows give a ResultRow[3].
		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayList( long accountId )
	throws PersistenceException {
		AISAllByAccountId q = new AISAllByAccountId(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		return q.getResults();
	}
    
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
	}

	/**
	 * use the special EnterpriseMigrationStatementExecuter for this statement
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration( long accountId )
	throws PersistenceException 
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		AISAllByAccountId q = new AISAllByAccountId(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public AISAllByAccountId(long accountId) 
	{
		super();
		m_accountId = accountId;
	}

	protected void setParameters(PreparedStatement statement)
	throws SQLException {
		statement.setLong(	1, m_accountId);
	}

	/**
	 * The iterator is created on the first call and kept in the instance, so successive calls walk
	 * the results in order. Once the results are exhausted, this and every later call return null.
	 */
	public ResultRow nextRow() {
		if (s_it == null)
			s_it = getResults().iterator();

		if ( !s_it.hasNext() )
			return null;

		return s_it.next();
	}
}

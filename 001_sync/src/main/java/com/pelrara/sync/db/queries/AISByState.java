/*
 * Finds every graduated_sync row in a given GS_STATE and returns each row's account id, PIM type
 * and start time. Callers use the static getOneRow, getArray or getArrayList helpers, which build
 * a query, run executeStatement with the configured NTS_DB_AUTO_COMMIT flag, and read the results.
 * An instance can also be run through execute and then read with nextRow. The EnterpriseMigration
 * variants keep an EnterpriseMigrationStatementExecutor as the thread default only while
 * executeStatement runs.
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

public final class AISByState extends AbstractListSelectStatement<AISByState.ResultRow>
{
	private static final String s_SQL = "SELECT TS_ACCOUNT_ID,PIM_TYPE,START_TIME FROM graduated_sync WHERE GS_STATE=?";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select TS_ACCOUNT_ID,PIM_TYPE,START_TIME from @tab(GRADUATED_SYNC)where GS_STATE=?");

	private Iterator<ResultRow> s_it = null;
	private final int m_aisState;

	public static final class ResultRow extends AISInfo {

	}

	/**
	 * GS_STATE is the filter and is not selected, so aisState is not filled from the query.
	 * Columns 1 to 3 follow the SELECT order.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null==rs)
			return null;

		rrow.accountId = rs.getLong( 1 );
		rrow.pimType = rs.getInt( 2 );
		rrow.startTime = rs.getLong( 3 );
		return rrow;
	}

	public String getSqlString()
	{
		return s_SQL;
	}

	public static ResultRow getOneRow( int aisState )
	throws PersistenceException {
		AISByState q = new AISByState(aisState);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		// Returns the first row in the state, or null when there is none. Any other rows are
		// ignored.
		return q.nextRow();
	}
	
	
	/**
	 * use the special EnterpriseMigrationStatementExecuter for this statement
	 */
	public static ResultRow getOneRowEnterpriseMigration( int aisState )
	throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		AISByState q = new AISByState(aisState);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		} finally {
			// The reset runs in the finally block, before nextRow reads the results, and also when
			// execution throws.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray( int aisState )
	throws PersistenceException {
		List<ResultRow> v = getArrayList( aisState );
		return v.toArray( new ResultRow[v.size()] );
	}

	public static List<ResultRow> getArrayList( int aisState )
	throws PersistenceException {
		AISByState q = new AISByState(aisState);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		return q.getResults();
	}
    
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
	}

	/**
	 * use the special EnterpriseMigrationStatementExecuter for this statement
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration( int aisState )
	throws PersistenceException 
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor());
		AISByState q = new AISByState(aisState);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false/*for_batch*/);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public AISByState(int aisState) 
	{
		super();
		m_aisState = aisState;
	}

	protected void setParameters(PreparedStatement statement)
	throws SQLException {
		statement.setInt(	1, m_aisState);
	}

	/**
	 * Gets an iterator over getResults on first use and keeps it, so repeated calls move through
	 * the rows and then return null.
	 */
	public ResultRow nextRow() {
		if (s_it == null)
			s_it = getResults().iterator();

		if ( !s_it.hasNext() )
			return null;

		return s_it.next();
	}
}
